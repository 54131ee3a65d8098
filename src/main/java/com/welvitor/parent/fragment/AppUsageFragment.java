/*
 * Shows one device's per-app usage totals in a list, with a status area that switches between
 * loading, error and data states. A load starts from onEnter, from the refresh button, or when the
 * tab becomes visible while isBackEnabled() still holds. loadAppUsage checks the network, starts
 * the inherited timeout and sends an AppUsageRequest with the observer token and device id. The
 * reply reaches the @Subscribe handlers as a DeviceList or an ErrorEvent, each of which cancels
 * the timeout, and onTimeout covers the case where neither arrives. View changes from those
 * handlers and from the timeout run inside Runnables passed to postToHost.
 */
package com.welvitor.parent.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.common.eventbus.Subscribe;
import com.dradaria.infra.callback.Callback;
import com.dradaria.infra.locator.ServiceLocator;
import com.dradaria.infra.util.NetworkUtils;
import com.welvitor.parent.R;
import com.welvitor.parent.adapter.AppUsageAdapter;
import com.welvitor.parent.adapter.AppUsageItem;
import com.welvitor.parent.api.AppUsageRequest;
import com.welvitor.parent.event.DeviceList;
import com.welvitor.parent.event.ErrorEvent;
import com.welvitor.parent.settings.ObserverSettings;
import com.welvitor.shared.event.AnalyticsEvent;
import com.welvitor.shared.event.ScreenEvent;
import com.welvitor.shared.model.AppUsageStat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppUsageFragment extends RequestTimeoutFragment implements View.OnClickListener {
    private static final String TAG = AppUsageFragment.class.getSimpleName();
    /**
     * Created empty in bindViews and refilled by handleAppUsageArrived each time a DeviceList
     * arrives.
     */
    private AppUsageAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Read from the "device_id" argument in onAttach, which runs before onCreateView, so bindViews
     * can pass it to the adapter and handleAppUsageArrived can pass it to each AppUsageItem.
     */
    private String deviceId;
    private View statusLayout;
    private View dataLayout;
    private TextView statusText;
    private Button refreshButton;

    private void loadAppUsage() {
        // This is disabled before any other check, so even an offline attempt turns it off. setUserVisibleHint
        // reloads only while it is enabled, and nothing in this class turns it back on. Later
        // loads therefore come from onEnter or the refresh button.
        setBackEnabled(false);

        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            showError(getString(R.string.need_internet_connection));
            return;
        }

        // isWaiting() stops a second tap or visibility change from sending a duplicate request.
        // The timeout starts before the request so onTimeout can show an error if no reply
        // arrives. The offline path above starts no timeout and leaves the refresh button visible.
        if (!isWaiting()) {
            // Sent only when a request is actually issued, not for calls that isWaiting() skips.
            ServiceLocator.get(Callback.class).onCancel(new AnalyticsEvent("tab_app_usage_loading"));
            startTimeout();
            showLoading(getString(R.string.loading));
            // The observer token from ObserverSettings and this fragment's deviceId go with the
            // request. The result is not returned here; it comes back later as a DeviceList or an
            // ErrorEvent to the handlers below.
            new AppUsageRequest().requestAppUsage(getContext(),
                    ServiceLocator.get(ObserverSettings.class).observerToken.get(),
                    deviceId);
        }
    }

    private void showData() {
        statusLayout.setVisibility(View.GONE);
        dataLayout.setVisibility(View.VISIBLE);
    }

    /**
     * This is the path in this class that puts "device_id" into the arguments that onAttach reads.
     */
    public static AppUsageFragment newInstance(String deviceId) {
        AppUsageFragment fragment = new AppUsageFragment();
        Bundle args = new Bundle();
        args.putString("device_id", deviceId);
        fragment.setArguments(args);
        return fragment;
    }

    private void bindViews(View parent) {
        refreshButton = (Button) parent.findViewById(R.id.btn_refresh);
        statusText = (TextView) parent.findViewById(R.id.txt_status);
        statusLayout = parent.findViewById(R.id.layout_status);
        dataLayout = parent.findViewById(R.id.layout_data);
        recyclerView = (RecyclerView) parent.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The list starts empty, so no rows appear until handleAppUsageArrived fills it.
        adapter = new AppUsageAdapter(getActivity(), deviceId, new ArrayList<AppUsageItem>());
        recyclerView.setAdapter(adapter);

        refreshButton.setOnClickListener(this);
    }

    /**
     * Black text and a hidden refresh button mark the waiting state, so no retry can be tapped
     * until showError brings the button back.
     */
    private void showLoading(String str) {
        statusLayout.setVisibility(View.VISIBLE);
        dataLayout.setVisibility(View.GONE);
        statusText.setText(str);
        statusText.setTextColor(Color.BLACK);
        refreshButton.setVisibility(View.GONE);
    }

    /**
     * The offline path, onTimeout and handleAppUsageRequestError all end here. Red text marks the
     * error, and the visible refresh button gives a way to retry.
     */
    private void showError(String error) {
        statusLayout.setVisibility(View.VISIBLE);
        dataLayout.setVisibility(View.GONE);
        statusText.setText(error);
        statusText.setTextColor(Color.RED);
        refreshButton.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_app_usage_list, container, false);

        bindViews(view);

        // Paired with the onFailure(this) call in onDestroyView, so the two calls bracket the time
        // this fragment has a view.
        ServiceLocator.get(Callback.class).onSuccess(this);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Arguments are set by newInstance. The id has to be in place before onCreateView, because
        // bindViews hands it to the adapter.
        deviceId = getArguments().getString("device_id");
    }

    @Override
    public void onEnter() {
        super.onEnter();

        // A load starts here only while getContext() is non-null.
        if (null != getContext()) {
            loadAppUsage();
        }
    }

    @Override
    void onTimeout() {
        // Runs when the timer from startTimeout runs out before either handler has cancelled it.
        ServiceLocator.get(Callback.class).onCancel(new AnalyticsEvent("tab_app_usage_load_timeout"));

        postToHost(new Runnable() {
            @Override
            public void run() {
                showError(getString(R.string.could_not_be_reached));
            }
        });
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.apps_usage);
    }

    @Override
    public void onDestroyView() {
        ServiceLocator.get(Callback.class).onFailure(this);

        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // A ScreenEvent is sent on every change to visible, whether or not a load follows.
            ServiceLocator.get(Callback.class).onCancel(new ScreenEvent("tab_app_usage"));

            if (isBackEnabled()) {
                loadAppUsage();
            }
        }
    }

    @Subscribe
    public void handleAppUsageArrived(DeviceList deviceList) {
        // Cancelled first so that onTimeout cannot later put an error over the data.
        cancelTimeout();

        ServiceLocator.get(Callback.class).onCancel(new AnalyticsEvent("tab_app_usage_arrived"));

        final List<AppUsageStat> usages = deviceList.getAppUsages();
        postToHost(new Runnable() {
            @Override
            public void run() {
                showData();

                // When the list is null, the data layout is still shown and the adapter keeps
                // whatever rows it held from before.
                if (null != usages) {
                    // Sum up the usage of entries that belong to the same app
                    Map<String, AppUsageStat> usageMap = new HashMap<>();

                    // Entries are keyed by packageName. The first entry for a package is kept, and
                    // later ones add their usageTime to that same object, which changes it in
                    // place. For example, (a, 10), (b, 5), (a, 3) leaves a at 13 and b at 5.
                    for (AppUsageStat usageStats : usages) {
                        if (!usageMap.keySet().contains(usageStats.packageName)) {
                            usageMap.put(usageStats.packageName, usageStats);
                        } else {
                            AppUsageStat existedStat = usageMap.get(usageStats.packageName);
                            existedStat.usageTime += usageStats.usageTime;
                        }
                    }

                    List<AppUsageStat> usages = new ArrayList<>(usageMap.values());

                    // Orders the merged stats by AppUsageStat's own ordering.
                    Collections.sort(usages);

                    // Clearing first replaces the previous load's rows instead of appending to
                    // them.
                    adapter.clearItems();

                    // Inserting each item at position 0 reverses the sorted order, so a sorted
                    // list x, y, z is shown as z, y, x.
                    for (AppUsageStat stat : usages) {
                        adapter.addItem(0, new AppUsageItem(deviceId, stat));
                    }
                }
            }
        });
    }

    @Subscribe
    public void handleAppUsageRequestError(ErrorEvent errorEvent) {
        // Cancels the timeout so that onTimeout does not add a second error and a second analytics
        // event.
        cancelTimeout();

        postToHost(new Runnable() {
            @Override
            public void run() {
                // A fixed message is shown, and the ErrorEvent's contents are not used.
                showError(getString(R.string.failed_to_load_app_usage));
            }
        });
        ServiceLocator.get(Callback.class).onCancel(new AnalyticsEvent("tab_app_usage_load_failed"));
    }

    @Override
    public void onClick(View v) {
        // In bindViews, only the refresh button is given this listener.
        if (R.id.btn_refresh == v.getId()) {
            loadAppUsage();
        }
    }
}
