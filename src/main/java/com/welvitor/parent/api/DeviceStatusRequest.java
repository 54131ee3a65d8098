/*
 * Fetches the last reported status of one monitored device and republishes it as an event.
 * requestDeviceStatus stores the device id and posts a JSON body; the inherited transport later
 * calls onResponse or onError on this instance. A reply with code 0 carries the status as an
 * embedded JSON string, which is parsed and published as a DeviceUpdateMessage; server codes,
 * parse failures and transport errors all become an ErrorEvent, and both kinds go to the located
 * Callback service's onCancel.
 */
package com.welvitor.parent.api;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.dradaria.infra.callback.Callback;
import com.dradaria.infra.http.Request;
import com.dradaria.infra.locator.ServiceLocator;
import com.welvitor.parent.R;
import com.welvitor.parent.event.DeviceUpdateMessage;
import com.welvitor.parent.event.ErrorEvent;
import com.welvitor.shared.model.DeviceStatus;
import com.welvitor.shared.network.DeviceReport;
import com.welvitor.shared.network.ErrorResponse;
import com.welvitor.shared.network.TransactionListener;
import com.dradaria.infra.util.NetworkUtils;

import java.net.HttpRetryException;

public class DeviceStatusRequest extends TransactionListener {
    private static final String TAG = DeviceStatusRequest.class.getSimpleName();
    /**
     * Written per request and read in the callbacks, so issuing a second request on the same
     * instance before the reply retags the first result with the newer id.
     */
    private String deviceId;

    public void requestDeviceStatus(Context context, String token, String deviceId) {
        this.deviceId = deviceId;
        DeviceStatusBody body = new DeviceStatusBody(context);
        body.token = token;
        body.userDeviceId = NetworkUtils.getDeviceId(ServiceLocator.getContext());
        body.subjectDeviceId = deviceId;

        Gson gson = new Gson();
        String requestBody = gson.toJson(body, DeviceStatusBody.class);
        postJson("request device", "https://api.example/v3/request_device_status.php", requestBody);

    }

    @Override
    public void onResponse(Request request) {
        super.onResponse(request);
        try {
            Gson gson = new Gson();
            DeviceStatusResponse response = gson.fromJson(request.getResponseBody(), DeviceStatusResponse.class);
            // Nonzero code means the server refused; its message and code travel in an
            // HttpRetryException into onError. A null response from an empty body throws here and
            // is caught below.
            if (response.code != 0) {
                onError(request, new HttpRetryException(response.message, response.code));
            } else if (!TextUtils.isEmpty(response.lastData)) {
                DeviceStatus data = gson.fromJson(response.lastData, DeviceStatus.class);
                ServiceLocator.get(Callback.class).onCancel(
                        new DeviceUpdateMessage(deviceId, data));
            }
        } catch (Exception e) {
            onError(request, e);
        }
    }

    @Override
    public void onError(Request request, Exception e) {
        super.onError(request, e);
        // Posted for every failure, including a malformed last_data caught above, with a generic
        // localized message.
        ServiceLocator.get(Callback.class).onCancel(
                new ErrorEvent(deviceId, ServiceLocator.getString(R.string.general_error)));
    }

    class DeviceStatusResponse extends ErrorResponse {
        @SerializedName("last_data")
        String lastData;
    }

    class DeviceStatusBody extends DeviceReport {
        @SerializedName("token")
        String token;
        @SerializedName("user_device_id")
        String userDeviceId;
        @SerializedName("subject_device_id")
        String subjectDeviceId;

        public DeviceStatusBody(Context context) {
            super(context);
        }
    }
}
