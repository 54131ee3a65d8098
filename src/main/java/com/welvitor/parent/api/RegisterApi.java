/*
 * register and signIn build the same AccountBody and differ in which optional fields they fill and
 * which endpoint they post to. Both replies come back to onResponse. On code 0 the returned token
 * is stored in ObserverSettings before it is posted, so subscribers that read the setting already
 * see it. The signingIn flag is set only by signIn and never cleared; onError uses it to pick the
 * event type.
 */
package com.welvitor.parent.api;

import android.content.Context;

import com.dradaria.infra.callback.Callback;
import com.dradaria.infra.http.Request;
import com.dradaria.infra.locator.ServiceLocator;
import com.dradaria.infra.util.NetworkUtils;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.welvitor.parent.R;
import com.welvitor.parent.event.ProgressEvent;
import com.welvitor.parent.event.ServiceErrorEvent;
import com.welvitor.parent.event.TokenEvent;
import com.welvitor.parent.settings.ObserverSettings;
import com.welvitor.shared.network.DeviceReport;
import com.welvitor.shared.network.ErrorResponse;
import com.welvitor.shared.network.TransactionListener;

import java.net.HttpRetryException;

/**
 * Registers a new parent account, or signs in to one. The token the backend returns is stored as
 * the observer token and posted as a TokenEvent; a refusal is posted with its message, as a
 * ProgressEvent for registering and a ServiceErrorEvent for signing in. Use one instance per
 * request.
 */
public class RegisterApi extends TransactionListener {
    private static final String TAG = RegisterApi.class.getSimpleName();
    /**
     * False by default, so an instance that only called register posts ProgressEvent. An instance
     * reused after signIn would post ServiceErrorEvent even for a later register.
     */
    private boolean signingIn;

    public void register(Context context, String firstName, String lastName, String email, String password,
                         String cloudToken, String deviceInfo, String screenSize) {
        AccountBody body = new AccountBody(context, email, password, cloudToken);
        body.firstName = firstName;
        body.lastName = lastName;
        body.deviceInfo = deviceInfo;
        body.screenSize = screenSize;
        // Every AccountBody field is filled here; Gson leaves null fields out of its output by
        // default.
        postJson("register", "https://api.example/v3/register_observer.php", new Gson().toJson(body, AccountBody.class));
    }

    public void signIn(Context context, String email, String password, String cloudToken) {
        signingIn = true;
        AccountBody body = new AccountBody(context, email, password, cloudToken);
        // Names, device info and screen size stay null, so Gson leaves them out. The sign-in JSON
        // carries only email, password, device id, the cloud token when it is not null, and the
        // DeviceReport fields.
        postJson("sign in", "https://api.example/v3/login_observer.php", new Gson().toJson(body, AccountBody.class));
    }

    @Override
    public void onResponse(Request request) {
        super.onResponse(request);
        try {
            TokenResponse response = new Gson().fromJson(request.getResponseBody(), TokenResponse.class);
            if (response.code != 0) {
                onError(request, new HttpRetryException(response.message, response.code));
            } else {
                // Stored before the event is posted. A null token in a code-0 reply removes the
                // stored key, since PreferenceItem.set treats null as removal.
                ServiceLocator.get(ObserverSettings.class).observerToken.set(response.token);
                // The bus runs TokenEvent subscribers on this same thread.
                ServiceLocator.get(Callback.class).onCancel(new TokenEvent(response.token));
            }
        } catch (Exception e) {
            // A reply Gson cannot parse, including an empty one that yields null, reaches onError
            // the same way a refusal does.
            onError(request, e);
        }
    }

    @Override
    public void onError(Request request, Exception e) {
        super.onError(request, e);
        String message = failureMessage(e, ServiceLocator.getString(R.string.general_error));
        // LoginFragment subscribes to ServiceErrorEvent; the registration path reports through
        // ProgressEvent instead.
        ServiceLocator.get(Callback.class).onCancel(signingIn ? new ServiceErrorEvent(message) : new ProgressEvent(message));
    }

    /**
     * Adds the token to the code and message fields read from ErrorResponse.
     */
    class TokenResponse extends ErrorResponse {
        @SerializedName("token")
        String token;
    }

    class AccountBody extends DeviceReport {
        @SerializedName("first_name")
        String firstName;
        @SerializedName("last_name")
        String lastName;
        @SerializedName("email")
        String email;
        @SerializedName("password")
        String password;
        @SerializedName("cloud_token")
        String cloudToken;
        @SerializedName("device_id")
        String deviceId;
        @SerializedName("device_info")
        String deviceInfo;
        @SerializedName("screen_size")
        String screenSize;

        AccountBody(Context context, String email, String password, String cloudToken) {
            super(context);
            this.email = email;
            this.password = password;
            this.cloudToken = cloudToken;
            // The same value on every call for this install, since getDeviceId keeps the id it
            // first makes.
            this.deviceId = NetworkUtils.getDeviceId(context);
        }
    }
}
