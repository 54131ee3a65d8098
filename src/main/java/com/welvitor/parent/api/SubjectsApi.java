/*
 * requestSubjects sends the parent's token with a device report. onResponse parses the reply into
 * SubjectsResponse, whose subjects field Gson fills as a list of DeviceIdentity. Success and
 * failure each post exactly one event through the Callback registered under Callback.class. Every
 * failure, whether a refusal, a parse error or a transport error, passes through onError.
 */
package com.welvitor.parent.api;

import android.content.Context;

import com.dradaria.infra.callback.Callback;
import com.dradaria.infra.http.Request;
import com.dradaria.infra.locator.ServiceLocator;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.welvitor.parent.R;
import com.welvitor.parent.event.FailureEvent;
import com.welvitor.parent.event.SettingsListEvent;
import com.welvitor.shared.model.DeviceIdentity;
import com.welvitor.shared.network.DeviceReport;
import com.welvitor.shared.network.ErrorResponse;
import com.welvitor.shared.network.TransactionListener;

import java.net.HttpRetryException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the parent's child devices. The list is posted as a SettingsListEvent, a failure as a
 * FailureEvent with the backend's message or the general error.
 */
public class SubjectsApi extends TransactionListener {
    private static final String TAG = SubjectsApi.class.getSimpleName();

    public void requestSubjects(Context context, String token) {
        SubjectsBody body = new SubjectsBody(context);
        body.token = token;
        postJson("get subjects", "https://api.example/v3/get_subjects.php", new Gson().toJson(body, SubjectsBody.class));
    }

    @Override
    public void onResponse(Request request) {
        super.onResponse(request);
        try {
            SubjectsResponse response = new Gson().fromJson(request.getResponseBody(), SubjectsResponse.class);
            if (response.code != 0) {
                // The backend's code and message travel in the exception to failureMessage.
                onError(request, new HttpRetryException(response.message, response.code));
            } else {
                // An absent or null subjects field becomes an empty list, so subscribers never
                // receive null: a reply of {"code":0} posts an empty list.
                List<DeviceIdentity> subjects = response.subjects != null ? response.subjects : new ArrayList<DeviceIdentity>();
                ServiceLocator.get(Callback.class).onCancel(new SettingsListEvent(subjects));
            }
        } catch (Exception e) {
            // An empty body gives a null response from Gson, and the resulting exception lands
            // here.
            onError(request, e);
        }
    }

    @Override
    public void onError(Request request, Exception e) {
        super.onError(request, e);
        // getString goes through ServiceLocator, so a Context must be registered there for this
        // message to resolve.
        String message = failureMessage(e, ServiceLocator.getString(R.string.general_error));
        ServiceLocator.get(Callback.class).onCancel(new FailureEvent(message));
    }

    class SubjectsResponse extends ErrorResponse {
        /**
         * Gson reads the list using the field's generic type, so each element is built as a
         * DeviceIdentity.
         */
        @SerializedName("subjects")
        List<DeviceIdentity> subjects;
    }

    class SubjectsBody extends DeviceReport {
        @SerializedName("token")
        String token;

        public SubjectsBody(Context context) {
            super(context);
        }
    }
}
