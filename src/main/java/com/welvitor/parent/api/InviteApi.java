/*
 * sendInvite fills a DeviceReport subclass with the invite fields, serializes it with Gson and
 * sends it through the inherited postJson. The reply arrives in onResponse. A reply with a
 * non-zero code, or one that cannot be parsed, is turned into a call to onError.
 */
package com.welvitor.parent.api;

import android.content.Context;

import com.dradaria.infra.http.Request;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.welvitor.shared.network.DeviceReport;
import com.welvitor.shared.network.ErrorResponse;
import com.welvitor.shared.network.TransactionListener;

import java.net.HttpRetryException;

/**
 * Tells the backend that a child device was invited by SMS. No event is posted; failures reach
 * only the TransactionListener base handling.
 */
public class InviteApi extends TransactionListener {
    private static final String TAG = InviteApi.class.getSimpleName();

    public void sendInvite(Context context, String token, String name, long dateOfBirth, String phone) {
        // The DeviceReport constructor fills the shared device fields from the context before the
        // invite fields are set.
        InviteBody body = new InviteBody(context);
        body.token = token;
        body.name = name;
        body.dateOfBirth = dateOfBirth;
        body.phone = phone;
        postJson("send invite", "https://api.example/v3/invite_subject.php", new Gson().toJson(body, InviteBody.class));
    }

    @Override
    public void onResponse(Request request) {
        super.onResponse(request);
        try {
            // An empty body makes Gson return null, so reading code throws and the catch hands the
            // error to onError.
            ErrorResponse response = new Gson().fromJson(request.getResponseBody(), ErrorResponse.class);
            if (response.code != 0) {
                // HttpRetryException carries the backend's message and code on to onError.
                onError(request, new HttpRetryException(response.message, response.code));
            }
        } catch (Exception e) {
            onError(request, e);
        }
    }

    class InviteBody extends DeviceReport {
        @SerializedName("token")
        String token;
        @SerializedName("name")
        String name;
        @SerializedName("dob")
        long dateOfBirth;
        @SerializedName("phone")
        String phone;

        public InviteBody(Context context) {
            super(context);
        }
    }
}
