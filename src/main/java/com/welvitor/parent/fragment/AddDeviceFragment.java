/*
 * Collects a device name, date of birth and phone number, then texts that phone a store link whose
 * referrer carries those details with the observer token. The send button, or Done on the phone
 * keyboard, leads to sendSms. It checks the SMS permission, validates the inputs, encodes and
 * sends the payload, records the name as pending in ObserverSettings, calls InviteApi and leaves
 * the screen. The date of birth flows from DatePickerFragment into onDateSet, which fills the
 * calendar field that sendSms later reads. Each step hands an AnalyticsEvent or ScreenEvent to the
 * Callback service.
 */
package com.welvitor.parent.fragment;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.telephony.SmsManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.dradaria.infra.callback.Callback;
import com.dradaria.infra.locator.ServiceLocator;
import com.dradaria.infra.log.Logger;
import com.dradaria.infra.permission.PermissionUtils;
import com.dradaria.infra.util.NetworkUtils;
import com.dradaria.infra.view.TypefaceCache;
import com.welvitor.parent.R;
import com.welvitor.parent.api.InviteApi;
import com.welvitor.parent.settings.ObserverSettings;
import com.welvitor.shared.callback.ErrorCallback;
import com.welvitor.shared.event.AnalyticsEvent;
import com.welvitor.shared.event.ScreenEvent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

/**
 * Add device page.
 */
public class AddDeviceFragment extends BaseFragment implements DatePickerDialog.OnDateSetListener, View.OnClickListener {

    private static final String TAG = AddDeviceFragment.class.getSimpleName();
    /**
     * Starts at the fragment's creation time. onDateSet replaces only year, month and day, so the
     * millis sent as dob keep that time of day.
     */
    private Calendar calendar = Calendar.getInstance();
    private TextInputEditText deviceNameInput;
    private TextInputEditText dobInput;
    private TextInputEditText phoneInput;
    private TextView errorText;
    private Button sendButton;

    public static AddDeviceFragment newInstance() {

        // The arguments bundle is empty; the screen takes no parameters.
        Bundle args = new Bundle();
        AddDeviceFragment fragment = new AddDeviceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The permission check comes first: without the permission, the method returns before reading
     * any field, and a later grant reruns the whole method through a click. Validation stops at
     * the first empty field and shows its message.
     */
    private void sendSms() {

        hideError();
        ServiceLocator.get(Callback.class).onCancel(new AnalyticsEvent("send_sms_clicked"));
        if (!checkSmsPermission()) {
            return;
        }
        String deviceName = deviceNameInput.getText().toString();
        if (TextUtils.isEmpty(deviceName)) {
            ServiceLocator.get(Callback.class).onCancel(new AnalyticsEvent("invalid_device_name_on_sms"));
            showError(getString(R.string.device_name_is_required));
            return;
        }
        String phoneNumber = phoneInput.getText().toString();
        if (TextUtils.isEmpty(phoneNumber)) {
            ServiceLocator.get(Callback.class).onCancel(new AnalyticsEvent("invalid_phone_on_sms"));
            showError(getString(R.string.phone_number_required));
            return;
        }

        // Only the displayed text is tested. The field takes no typed input, so non-empty text
        // means onDateSet has run and the calendar holds a chosen date.
        if (TextUtils.isEmpty(dobInput.getText().toString())) {
            ServiceLocator.get(Callback.class).onCancel(new AnalyticsEvent("invalid_dob_on_sms"));
            showError(getString(R.string.dob_required));
            return;
        }

        String encodedData;
        JsonObject json = new JsonObject();
        json.addProperty("token", ServiceLocator.get(ObserverSettings.class).observerToken.get());
        json.addProperty("name", deviceName);
        // The date of birth goes out as epoch milliseconds.
        json.addProperty("dob", calendar.getTimeInMillis());
        json.addProperty("phone", phoneNumber);

        try {
            // The JSON becomes UTF-8 bytes, then Base64 with NO_WRAP so no line breaks appear,
            // then URL-encoding so Base64's '+', '/' and '=' survive inside the referrer query
            // value. Java always supports UTF-8, so the catch is reachable only in principle.
            encodedData = URLEncoder.encode(Base64.encodeToString(json.toString().getBytes("utf-8"), Base64.NO_WRAP), "utf-8");
        } catch (UnsupportedEncodingException exception) {
            ServiceLocator.get(Callback.class).onCancel(new AnalyticsEvent("sms_failed"));
            Logger.errorWithCause(TAG, exception, "Failed to create url for child app");
            Toast.makeText(getContext(), getString(R.string.oops_something_happened), Toast.LENGTH_SHORT).show();
            return;
        }
        String url = "http://market.android.com/details?id=com.welvitor.child&referrer=" + encodedData;
        url = url.replace("\n", "");

        SmsManager smsManager = SmsManager.getDefault();
        try {
            // divideMessage splits text longer than one SMS into parts. Sent and delivery intents
            // are null, so only an exception thrown by the call itself counts as failure.
            ArrayList<String> parts = smsManager.divideMessage(url);
            smsManager.sendMultipartTextMessage(phoneNumber, null, parts, null, null);
        } catch (Exception exception) {
            ServiceLocator.get(Callback.class).onCancel(new AnalyticsEvent("sms_failed"));
            ServiceLocator.get(ErrorCallback.class).reportException(exception);
            Toast.makeText(getContext(), getString(R.string.sms_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        // Reached only after the send call returned without error.
        sendButton.setVisibility(View.INVISIBLE);

        ObserverSettings settings = ServiceLocator.get(ObserverSettings.class);
        // Read, add, write back. A name already pending leaves the set unchanged, so two devices
        // with the same name share one entry.
        HashSet<String> pendingDevices = settings.pendingDevices.get();
        pendingDevices.add(deviceName);
        settings.pendingDevices.set(pendingDevices);

        ServiceLocator.get(Callback.class).onCancel(new AnalyticsEvent("sms_sent"));

        InviteApi api = new InviteApi();
        // InviteApi is called only after the SMS succeeded, with the same token, name, dob millis
        // and phone.
        api.sendInvite(getContext(), ServiceLocator.get(ObserverSettings.class).observerToken.get(), deviceName, calendar.getTimeInMillis(), phoneNumber);

        // Leaves the screen through the activity's back handling.
        getActivity().onBackPressed();
    }

    /**
     * Below API 23 the permission is granted at install, so true is returned directly. Otherwise a
     * missing permission is requested with code 100 and false is returned at once; nothing waits
     * for the user's answer.
     */
    private boolean checkSmsPermission() {

        boolean result = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            result = true;
        } else {
            if (PermissionUtils.hasPermission(getContext(), Manifest.permission.SEND_SMS)) {
                result = true;
            } else {
                ServiceLocator.get(Callback.class).onCancel(new AnalyticsEvent("requested_sms_permission"));
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.SEND_SMS}, 100);
            }
        }
        return result;
    }

    private void hideError() {

        errorText.setVisibility(View.INVISIBLE);
    }

    /**
     * Must run before anything that touches the view fields; onCreateView calls it for each new
     * view. applyTypeface uses the inputs, so it follows the lookups.
     */
    private void bindViews(View root) {

        sendButton = (Button) root.findViewById(R.id.btn_send_sms);

        deviceNameInput = (TextInputEditText) root.findViewById(R.id.txt_device_name);
        dobInput = (TextInputEditText) root.findViewById(R.id.txt_child_dob);
        phoneInput = (TextInputEditText) root.findViewById(R.id.txt_phone_number);

        errorText = (TextView) root.findViewById(R.id.txt_error);

        applyTypeface(getContext());

        // With no keyboard input, the date can be set only through the picker.
        dobInput.setInputType(InputType.TYPE_NULL);

        // The picker opens only when focus is gained, so tapping the field while it already holds
        // focus shows nothing. The listener is set both directly and as the target fragment so a
        // recreated dialog can recover it.
        dobInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    DatePickerFragment fragment = new DatePickerFragment();
                    fragment.dateSetListener = AddDeviceFragment.this;
                    fragment.setTargetFragment(AddDeviceFragment.this, 0);
                    fragment.show(getActivity().getSupportFragmentManager(), "datePicker");
                }
            }
        });

        // Done hides the keyboard and reuses the button's click path. Other actions return false
        // and fall through to default handling.
        phoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    NetworkUtils.hideKeyboard(getContext());
                    sendButton.performClick();
                    result = true;
                }
                return result;
            }
        });

        sendButton.setOnClickListener(this);
    }

    private void showError(String errorMessage) {

        errorText.setText(errorMessage);
        errorText.setVisibility(View.VISIBLE);
    }

    private void applyTypeface(Context context) {

        // One cached typeface is shared by all three inputs.
        Typeface typeface = TypefaceCache.getTypeface(context, 7);
        deviceNameInput.setTypeface(typeface);
        dobInput.setTypeface(typeface);
        phoneInput.setTypeface(typeface);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.add_device, container, false);
        ServiceLocator.get(Callback.class).onCancel(new ScreenEvent("add_device"));
        bindViews(view);

        return view;
    }

    /**
     * requestCode and grantResults are ignored; the actual permission state is checked again.
     * performClick reruns sendSms, which validates the fields again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        if (PermissionUtils.hasPermission(getContext(), Manifest.permission.SEND_SMS)) {
            ServiceLocator.get(Callback.class).onCancel(new AnalyticsEvent("sms_permitted"));
            sendButton.performClick();    // Try again.
        } else {
            ServiceLocator.get(Callback.class).onCancel(new AnalyticsEvent("sms_denied"));
            Toast.makeText(ServiceLocator.getContext(), getString(R.string.sms_disabled), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.add_child_device_title);
    }

    @Override
    public void onClick(View v) {
        // Only the send button is wired to this listener; the id check filters out any other view.
        if (R.id.btn_send_sms == v.getId()) {
            sendSms();
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The month arrives zero-based, as Calendar.set expects. Picking the third month gives
        // month 2, which the MM pattern shows as "03".
        calendar.set(year, month, day);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
        dobInput.setText(formatter.format(calendar.getTime()));
    }

    /**
     * Being a public static nested class with the default constructor lets the fragment manager
     * re-create it after the activity is rebuilt.
     */
    public static class DatePickerFragment extends DialogFragment {

        public DatePickerDialog.OnDateSetListener dateSetListener;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The picker always opens on today, not on a previously chosen date.
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // A dialog brought back after the activity is recreated has lost the listener field.
            if (dateSetListener == null) {
                dateSetListener = (DatePickerDialog.OnDateSetListener) getTargetFragment();
            }
            return new DatePickerDialog(getContext(), android.R.style.Theme_Holo_Light_Dialog, dateSetListener,
                    year, month, day);
        }
    }
}
