/*
 * Static helpers that read connectivity, keep a per-install id, describe the device from Build
 * fields and hide the soft keyboard. getDeviceId is the only one with state. Its id lives in the
 * private device_identity preferences file, so it lasts until the app's data is cleared.
 */
package com.dradaria.infra.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.UUID;

/**
 * Network state and the identity of this device.
 */
public class NetworkUtils {

    private static final String TAG = NetworkUtils.class.getSimpleName();
    private static final String PREFS = "device_identity";
    private static final String KEY_DEVICE_ID = "device_id";

    private NetworkUtils() {
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * An id made for this install on first use and kept from then on.
     */
    public static synchronized String getDeviceId(Context context) {
        // The class lock stops two first calls from each making and storing a different id.
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String deviceId = preferences.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            // apply updates the in-memory value at once, so the next call returns this id even
            // before it reaches disk.
            preferences.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    /**
     * Maker and model, e.g. "Google Pixel 5".
     */
    public static String getDeviceName(Context context) {
        // The two values are joined as given, with no change of case and no check for a model that
        // already starts with the maker.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * Maker, model and system version, e.g. "Google Pixel 5 (Android 15, SDK 35)".
     */
    public static String getDeviceInfo(Context context) {
        return getDeviceName(context) + " (Android " + Build.VERSION.RELEASE + ", SDK " + Build.VERSION.SDK_INT + ")";
    }

    /**
     * Hides the soft keyboard of the view that has the focus in the given activity.
     */
    public static void hideKeyboard(Context context) {
        // Only an Activity has a focused view to ask; any other context does nothing.
        if (!(context instanceof Activity)) {
            return;
        }
        View focus = ((Activity) context).getCurrentFocus();
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Nothing is hidden when no view has focus or the input service is missing.
        if (focus != null && manager != null) {
            manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
