/*
 * Asks the server to unregister one monitored device, identified by subject_device_id and
 * authorised by the token. Unlike the status and usage requests, the body carries no
 * user_device_id. The reply is only checked for failure, which reaches the inherited onError and
 * publishes no event.
 */
package com.welvitor.parent.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.welvitor.shared.network.DeviceReport;
import com.welvitor.shared.network.ErrorResponse;
import com.welvitor.shared.network.TransactionListener;
import com.dradaria.infra.http.Request;

import java.net.HttpRetryException;

public class SubjectUnregister extends TransactionListener {
    private static final String TAG = SubjectUnregister.class.getSimpleName();

    public void unregisterSubject(Context context, String token, String deviceId) {
        UnregisterBody body = new UnregisterBody(context);
        body.token = token;
        body.subjectDeviceId = deviceId;

        Gson gson = new Gson();
        String requestBody = gson.toJson(body, UnregisterBody.class);
        postJson("unregister subject", "https://api.example/v3/unregister_subject.php", requestBody);
    }

    @Override
    public void onResponse(Request request) {
        super.onResponse(request);

        try {
            Gson gson = new Gson();
            ErrorResponse response = gson.fromJson(request.getResponseBody(), ErrorResponse.class);
            // A nonzero code is wrapped with the server's message in an HttpRetryException; an
            // empty body yields a null response whose NullPointerException is caught below and
            // handled the same way.
            if (response.code != 0) {
                onError(request, new HttpRetryException(response.message, response.code));
            }
        } catch (Exception e) {
            onError(request, e);
        }
    }

    @Override
    public void onError(Request request, Exception e) {
        // This override adds no behaviour and posts no event of its own.
        super.onError(request, e);
    }

    class UnregisterBody extends DeviceReport {
        @SerializedName("token")
        String token;
        @SerializedName("subject_device_id")
        String subjectDeviceId;

        public UnregisterBody(Context context) {
            super(context);
        }
    }
}
