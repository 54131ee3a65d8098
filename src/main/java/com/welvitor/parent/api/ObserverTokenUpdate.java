/*
 * Sends this phone's device id and cloud token to the server without publishing any result. The
 * reply is only checked for a nonzero code, which, like a parse or transport failure, ends in the
 * inherited onError.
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

public class ObserverTokenUpdate extends TransactionListener {
    private static final String TAG = ObserverTokenUpdate.class.getSimpleName();

    public void updateObserverToken(Context context, String deviceId, String cloudToken) {
        TokenUpdateBody body = new TokenUpdateBody(context);
        body.deviceId = deviceId;
        body.cloudToken = cloudToken;

        Gson gson = new Gson();
        String requestBody = gson.toJson(body, TokenUpdateBody.class);
        postJson("update token", "https://api.example/v3/update_observer_cloud_token.php", requestBody);
    }

    @Override
    public void onResponse(Request request) {
        super.onResponse(request);

        try {
            Gson gson = new Gson();
            ErrorResponse response = gson.fromJson(request.getResponseBody(), ErrorResponse.class);
            // A nonzero code is turned into an HttpRetryException holding the server's message and
            // code. An empty body makes fromJson return null, and the NullPointerException is
            // caught below and handled the same way.
            if (response.code != 0) {
                onError(request, new HttpRetryException(response.message, response.code));
            }
        } catch (Exception e) {
            onError(request, e);
        }
    }

    @Override
    public void onError(Request request, Exception e) {
        // Adds nothing to the inherited handling and posts no event of its own.
        super.onError(request, e);
    }

    class TokenUpdateBody extends DeviceReport {
        @SerializedName("device_id")
        String deviceId;
        @SerializedName("cloud_token")
        String cloudToken;

        public TokenUpdateBody(Context context) {
            super(context);
        }
    }
}
