/*
 * Subclasses call postJson. Because the request's callback is the listener itself, HttpClient's
 * onSuccess and onFailure come back here and are forwarded to onResponse and onError, which
 * subclasses override; the defaults only log.
 */
package com.welvitor.shared.network;

import com.dradaria.infra.http.HttpCallback;
import com.dradaria.infra.http.HttpClient;
import com.dradaria.infra.http.Request;
import com.dradaria.infra.locator.ServiceLocator;
import com.dradaria.infra.log.Logger;

import java.net.HttpRetryException;

/**
 * Base of the backend calls: posts a JSON body through the app's {@link HttpClient} and hands the
 * answer to onResponse, or a failure to onError, on the client's thread.
 */
public abstract class TransactionListener implements HttpCallback {

    private static final String TAG = TransactionListener.class.getSimpleName();

    protected void postJson(String tag, String url, String body) {
        // The tag names the call in both log lines below.
        Request request = new Request(url)
                .setTag(tag)
                .setMethod("POST")
                .setContentType("application/json")
                .setBody(body)
                .setCallback(this);
        ServiceLocator.get(HttpClient.class).execute(request);
    }

    public void onResponse(Request request) {
        Logger.debug(TAG, "\"%s\" answered", request.getTag());
    }

    public void onError(Request request, Exception e) {
        // The response body is logged with the failure, which shows the backend's answer when
        // there was one.
        Logger.errorWithCause(TAG, e, "\"%s\" failed: %s", request.getTag(), request.getResponseBody());
    }

    /**
     * What a failure says to the user: the backend's message for a refusal (a non-zero code,
     * passed on as HttpRetryException), else the given general text.
     */
    protected static String failureMessage(Exception e, String general) {
        // Example: an HttpRetryException yields its own message, while any other exception, such
        // as an IOException, yields general.
        return e instanceof HttpRetryException ? e.getMessage() : general;
    }

    @Override
    public void onSuccess(Request request) {
        onResponse(request);
    }

    @Override
    public void onFailure(Request request, Exception e) {
        onError(request, e);
    }
}
