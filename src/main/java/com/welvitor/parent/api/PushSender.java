/*
 * Asks the server to deliver a push of a given type and text to one device, authorised by the
 * token. The request body is built from the arguments as given and posted once; the reply is only
 * checked for failure, which goes to the inherited onError without any event being published.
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

public class PushSender extends TransactionListener {
    private static final String TAG = PushSender.class.getSimpleName();

    public void sendPush(Context context, String token, String deviceId, String type, String message) {
        PushBody body = new PushBody(context);
        body.token = token;
        body.deviceId = deviceId;
        body.type = type;
        // type and message are sent unchanged; no validation happens here.
        body.message = message;

        Gson gson = new Gson();
        String requestBody = gson.toJson(body, PushBody.class);
        postJson("send push", "https://api.example/v3/send_push.php", requestBody);
    }

    @Override
    public void onResponse(Request request) {
        super.onResponse(request);

        try {
            Gson gson = new Gson();
            ErrorResponse response = gson.fromJson(request.getResponseBody(), ErrorResponse.class);
            // A nonzero code is the server's refusal, passed on as an HttpRetryException with its
            // message and code. A null response from an empty body throws a NullPointerException
            // here, which the catch below also sends to onError.
            if (response.code != 0) {
                onError(request, new HttpRetryException(response.message, response.code));
            }
        } catch (Exception e) {
            onError(request, e);
        }
    }

    @Override
    public void onError(Request request, Exception e) {
        // Only the inherited handling runs; nothing is posted for the caller.
        super.onError(request, e);
    }

    class PushBody extends DeviceReport {
        @SerializedName("token")
        String token;
        @SerializedName("device_id")
        String deviceId;
        @SerializedName("type")
        String type;
        @SerializedName("message")
        String message;

        public PushBody(Context context) {
            super(context);
        }
    }
}
