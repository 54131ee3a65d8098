/*
 * Shows the user's monitored devices and lets them refresh the list, add a device, send feedback
 * or email zipped logs. loadDevices starts a timeout, shows a loading message and asks SubjectsApi
 * for the device list. The answer arrives through the two @Subscribe handlers: a SettingsListEvent
 * fills the adapter, and a FailureEvent shows an error. If no answer comes, onTimeout shows an
 * error. Each outcome cancels or ends the timeout and posts its UI change through postToHost. A
 * state line for each step goes to the located Callback through onCancel.
 */
package com.welvitor.parent.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.eventbus.Subscribe;
import com.dradaria.infra.callback.Callback;
import com.dradaria.infra.locator.ServiceLocator;
import com.dradaria.infra.log.FileLogger;
import com.dradaria.infra.log.Logger;
import com.dradaria.infra.util.NetworkUtils;
import com.welvitor.parent.R;
import com.welvitor.parent.adapter.DeviceAdapter;
import com.welvitor.parent.adapter.DeviceItem;
import com.welvitor.parent.api.SubjectsApi;
import com.welvitor.parent.event.FailureEvent;
import com.welvitor.parent.event.SettingsListEvent;
import com.welvitor.parent.settings.ObserverSettings;
import com.welvitor.parent.view.MainActivity;
import com.welvitor.shared.event.AnalyticsEvent;
import com.welvitor.shared.event.ScreenEvent;
import com.welvitor.shared.model.DeviceIdentity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * One status area and one RecyclerView share the screen, and the show* methods switch between
 * them; all clicks come back to this fragment's onClick.
 */
public class DeviceListFragment extends RequestTimeoutFragment implements View.OnClickListener {

    private TextView statusText;
    private RecyclerView recyclerView;
    /**
     * Each show* method leaves exactly one of statusLayout and recyclerView visible.
     */
    private View statusLayout;
    private DeviceAdapter adapter;
    private Button refreshButton;

    private static final String TAG = DeviceListFragment.class.getSimpleName();

    /**
     * Always attaches an empty arguments bundle.
     */
    public static DeviceListFragment newInstance() {
        Bundle b = new Bundle();
        DeviceListFragment fragment = new DeviceListFragment();
        fragment.setArguments(b);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is never invoked, so the feedback menu item would
        // not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.device_list, container, false);
        ServiceLocator.get(Callback.class).onCancel(new ScreenEvent("device_list"));

        bindViews(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment is handed to Callback.onSuccess here and to onFailure in onPause under the
        // same canNavigate check, so the two calls stay paired.
        if(canNavigate())
        {
            ServiceLocator.get(Callback.class).onSuccess(this);
            loadDevices();
        }
    }

    @Override
    public void onPause() {
        if(canNavigate())
        {
            ServiceLocator.get(Callback.class).onFailure(this);
            // The pending timeout is cancelled on leaving, so onTimeout does not fire for a hidden
            // screen.
            cancelTimeout();
        }
        super.onPause();
    }

    private void loadDevices() {
        // With no network the error state is shown at once, and its refresh button lets the user
        // retry.
        if(!NetworkUtils.isNetworkAvailable(getContext())){
            showError(getString(R.string.need_internet_connection));
        }
        else if(!isWaiting()) {
            ServiceLocator.get(Callback.class).onCancel(new AnalyticsEvent("device_list_requested"));

            // The timeout starts before the request goes out, and both result handlers cancel it
            // first.
            startTimeout();
            showMessage(getString(R.string.loading));
            new SubjectsApi().requestSubjects(getContext(), ServiceLocator.get(ObserverSettings.class).observerToken.get());
        }
    }

    private void sendFeedback(){
        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, String.format("%s - %s", getString(R.string.have_a_question), NetworkUtils.getDeviceName(getContext())));
        // Request code 102 has no branch in onActivityResult, so nothing follows the feedback
        // chooser.
        startActivityForResult(Intent.createChooser(intent, "Send feedback..."), 102);
    }

    private void sendLogs(){
        final FileLogger fLogger = Logger.getFileLogger();
        // When no file logger exists, the tap does nothing and shows no message.
        if(fLogger != null)
        {
            final File file = fLogger.zipLogs();
            if(file == null){
                Toast.makeText(getContext(), "Could not zip logs", Toast.LENGTH_SHORT).show();
            }
            else {
                Uri uri = Uri.fromFile(file);

                final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "developer@mail.example", null));
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.putExtra(Intent.EXTRA_SUBJECT, String.format("Log for %s from device %s", getContext().getPackageName(), NetworkUtils.getDeviceName(getContext())));

                // Request code 101 is what makes onActivityResult delete the zip afterwards.
                startActivityForResult(Intent.createChooser(intent, "Send logs..."), 101);
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The zipped logs are no longer needed once the send chooser returns
        if(requestCode == 101){
            Logger.getFileLogger().deleteZip();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.feedback_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean stop = false;

        if (R.id.btn_feedback == item.getItemId()){
            ServiceLocator.get(Callback.class).onCancel(new AnalyticsEvent("send_feedback_clicked"));
            sendFeedback();
            stop = true;
        }

        // The feedback item is consumed here and returns true; other items go to the superclass.
        return stop || super.onOptionsItemSelected(item);
    }

    private void showDeviceList(){
        statusLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    private void bindViews(View view) {
        refreshButton = (Button)view.findViewById(R.id.btn_refresh);
        statusText = (TextView)view.findViewById(R.id.txt_status);
        statusLayout = view.findViewById(R.id.layout_status);
        recyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);

        // The version text is built from a string resource plus a fixed version number.
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        ((TextView) view.findViewById(R.id.txt_version)).setText(getString(R.string.version) + " 1.4.8");

        // Tapping the version label sends the zipped logs
        view.findViewById(R.id.txt_version).setOnClickListener(this);
        view.findViewById(R.id.btn_feedback).setOnClickListener(this);
        view.findViewById(R.id.btn_refresh).setOnClickListener(this);
        view.findViewById(R.id.btn_add_device).setOnClickListener(this);

        // The adapter starts empty and is filled only by handleGetMonitoredDevicesSuccess.
        adapter = new DeviceAdapter(view.getContext(), new ArrayList<DeviceItem>());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Neutral state: black text with the refresh button hidden, as used while loading or when the
     * list is empty.
     */
    private void showMessage(final String s) {
        statusLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        statusText.setText(s);
        statusText.setTextColor(Color.BLACK);
        refreshButton.setVisibility(View.GONE);
    }

    /**
     * Error state: red text with the refresh button shown, so onClick can call loadDevices again.
     */
    private void showError(final String s) {
        statusLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        statusText.setText(s);
        statusText.setTextColor(Color.RED);
        refreshButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onExit() {
        super.onExit();

        // This reload path skips the canNavigate check that onResume applies.
        ServiceLocator.get(Callback.class).onSuccess(this);
        loadDevices();
    }

    @Subscribe
    public void handleGetMonitoredDevicesSuccess(final SettingsListEvent event) {
        cancelTimeout();
        ServiceLocator.get(Callback.class).onCancel(new AnalyticsEvent("device_list_arrived"));
        final List<DeviceIdentity> items = event.items;
        postToHost(new Runnable() {
            @Override
            public void run() {
                // The list is rebuilt from scratch on each response, so repeated responses do not
                // add duplicates.
                adapter.clearDevices();

                HashSet<String> pending = ServiceLocator.get(ObserverSettings.class).pendingDevices.get();

                if (pending.isEmpty() && items.isEmpty()) {
                    showMessage(getString(R.string.no_monitored_devices));
                } else {
                    showDeviceList();
                    // Servers' names are removed from the pending set, and each item is inserted
                    // at index 0, so the final order is reversed. For example, with pending {A, B}
                    // and items [A, C], the loop leaves C, A and pending {B}. The pending loop
                    // then gives B, C, A.
                    for(DeviceIdentity di : items){
                        // Matching is by device name, not by id.
                        pending.remove(di.deviceName);
                        adapter.addDevice(0, new DeviceItem(di.deviceId, di.deviceName, false));
                    }
                }

                // Devices not yet reported by the server are listed as pending
                for (String name : pending) {
                    adapter.addDevice(0, new DeviceItem(null, name, true));
                }

                // The pruned set is stored again, so names the server has reported stop showing as
                // pending on later loads.
                ServiceLocator.get(ObserverSettings.class).pendingDevices.set(pending);
            }
        });
    }

    @Subscribe
    public void handleGetMonitoredDevicesFailed(FailureEvent event) {
        cancelTimeout();
        final String message = event.getMessage();
        Bundle bundle = new Bundle();
        bundle.putString("error", message);
        // The failure text goes into the analytics bundle under "error" and is also shown to the
        // user.
        ServiceLocator.get(Callback.class).onCancel(new AnalyticsEvent("device_list_request_failed", bundle));
        postToHost(new Runnable() {
            @Override
            public void run() {
                showError(message);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // A tap on the layout's feedback button sends no analytics event, unlike the menu path.
        if(R.id.btn_feedback == v.getId()) {
            sendFeedback();
        }
        else if(R.id.txt_version == v.getId()){
            sendLogs();
        }
        else if(R.id.btn_refresh == v.getId()){
            ServiceLocator.get(Callback.class).onCancel(new AnalyticsEvent("device_list_refresh_clicked"));
            loadDevices();
        }
        else if(R.id.btn_add_device == v.getId()) {
            ServiceLocator.get(Callback.class).onCancel(new AnalyticsEvent("go_to_add_device_clicked"));
            ((MainActivity) getActivity()).showAddDevice();
        }
    }

    @Override
    public String getTitle(final Context context) {
        return context.getString(R.string.device_list);
    }

    @Override
    void onTimeout() {
        ServiceLocator.get(Callback.class).onCancel(new AnalyticsEvent("device_list_request_timeout"));
        postToHost(new Runnable() {
            @Override
            public void run() {
                showError(getString(R.string.could_not_load_devices));
            }
        });
    }
}
