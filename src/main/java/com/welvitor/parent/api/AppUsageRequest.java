/*
 * Fetches app usage statistics for one monitored device from the server and republishes the result
 * as an event. requestAppUsage records the target id, builds a JSON body and posts it; the
 * inherited transport then calls onResponse or onError on this same instance. A usage list becomes
 * a DeviceList event, and any server code, parse failure or transport error becomes an ErrorEvent,
 * both passed to the located Callback service's onCancel.
 */
package com.welvitor.parent.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.dradaria.infra.callback.Callback;
import com.dradaria.infra.http.Request;
import com.dradaria.infra.locator.ServiceLocator;
import com.dradaria.infra.util.NetworkUtils;
import com.welvitor.parent.R;
import com.welvitor.shared.model.AppUsageStat;
import com.welvitor.shared.network.DeviceReport;
import com.welvitor.shared.network.ErrorResponse;
import com.welvitor.shared.network.TransactionListener;
import com.welvitor.parent.event.DeviceList;
import com.welvitor.parent.event.ErrorEvent;

import java.net.HttpRetryException;
import java.util.List;

public class AppUsageRequest extends TransactionListener {
    private static final String TAG = AppUsageRequest.class.getSimpleName();
    /**
     * Set by requestAppUsage and read by both callbacks, so a second request on one instance
     * before the first reply arrives makes both replies carry the later id.
     */
    private String deviceId;

    public void requestAppUsage(Context context, String token, String deviceId) {
        this.deviceId = deviceId;
        AppUsageBody body = new AppUsageBody(context);
        body.token = token;
        // user_device_id names the phone asking; subject_device_id names the device whose usage is
        // wanted.
        body.userDeviceId = NetworkUtils.getDeviceId(ServiceLocator.getContext());
        body.subjectDeviceId = deviceId;

        Gson gson = new Gson();
        String requestBody = gson.toJson(body, AppUsageBody.class);
        postJson("get usage", "https://api.example/v3/request_app_usage.php", requestBody);
    }

    @Override
    public void onResponse(Request request) {
        super.onResponse(request);
        try {
            AppUsageResponse response = new Gson().fromJson(request.getResponseBody(), AppUsageResponse.class);
            // A nonzero code is the server's failure signal, wrapped with its message so onError
            // treats it like a transport error. An empty body makes fromJson return null, and the
            // resulting NullPointerException is caught below and also routed to onError.
            if (response.code != 0) {
                onError(request, new HttpRetryException(response.message, response.code));
            } else if (response.appUsages != null) {
                ServiceLocator.get(Callback.class).onCancel(
                        new DeviceList(deviceId, response.appUsages));
            }
        } catch (Exception e) {
            onError(request, e);
        }
    }

    @Override
    public void onError(Request request, Exception e) {
        super.onError(request, e);

        // Every failure path gets the same generic localized text, not the server's message.
        ServiceLocator.get(Callback.class).onCancel(
                new ErrorEvent(deviceId, ServiceLocator.getString(R.string.general_error)));
    }

    class AppUsageResponse extends ErrorResponse {
        @SerializedName("app_usage")
        List<AppUsageStat> appUsages;
    }

    class AppUsageBody extends DeviceReport {
        @SerializedName("token")
        String token;
        @SerializedName("user_device_id")
        String userDeviceId;
        @SerializedName("subject_device_id")
        String subjectDeviceId;

        public AppUsageBody(Context context) {
            super(context);
        }
    }
}
