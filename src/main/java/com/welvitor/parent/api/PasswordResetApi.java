/*
 * requestPasswordReset sends the email with a device report. onResponse parses the reply and
 * either posts the success event or calls onError, which is also where transport failures arrive.
 * Both events go out through the Callback registered under Callback.class, so every failure path
 * ends in exactly one ConnectionEvent.
 */
package com.welvitor.parent.api;

import android.content.Context;

import com.dradaria.infra.callback.Callback;
import com.dradaria.infra.http.Request;
import com.dradaria.infra.locator.ServiceLocator;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.welvitor.parent.R;
import com.welvitor.parent.event.ConnectionEvent;
import com.welvitor.parent.event.Heartbeat;
import com.welvitor.shared.network.DeviceReport;
import com.welvitor.shared.network.ErrorResponse;
import com.welvitor.shared.network.TransactionListener;

import java.net.HttpRetryException;

/**
 * Asks the backend to mail a password reset link. Success posts a Heartbeat, a failure a
 * ConnectionEvent with the backend's message or the general error.
 */
public class PasswordResetApi extends TransactionListener {
    private static final String TAG = PasswordResetApi.class.getSimpleName();

    public void requestPasswordReset(Context context, String email) {
        ResetBody body = new ResetBody(context);
        body.email = email;
        postJson("reset password", "https://api.example/v3/reset_password.php", new Gson().toJson(body, ResetBody.class));
    }

    @Override
    public void onResponse(Request request) {
        super.onResponse(request);
        try {
            ErrorResponse response = new Gson().fromJson(request.getResponseBody(), ErrorResponse.class);
            // Any non-zero code counts as a refusal, and the backend's message becomes the
            // exception message.
            if (response.code != 0) {
                onError(request, new HttpRetryException(response.message, response.code));
            } else {
                // Heartbeat is built with no arguments and is posted only for code 0.
                ServiceLocator.get(Callback.class).onCancel(new Heartbeat());
            }
        } catch (Exception e) {
            onError(request, e);
        }
    }

    @Override
    public void onError(Request request, Exception e) {
        // Base handling runs before the event is posted.
        super.onError(request, e);
        // The general error string is what failureMessage is given to fall back on.
        String message = failureMessage(e, ServiceLocator.getString(R.string.general_error));
        ServiceLocator.get(Callback.class).onCancel(new ConnectionEvent(message));
    }

    class ResetBody extends DeviceReport {
        @SerializedName("email")
        String email;

        public ResetBody(Context context) {
            super(context);
        }
    }
}
