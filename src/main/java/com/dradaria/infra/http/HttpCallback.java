package com.dradaria.infra.http;

/**
 * Outcome of a request sent by {@link HttpClient}, called on the client's thread.
 */
public interface HttpCallback {

    /**
     * The server answered 200; the body is in the request.
     */
    void onSuccess(Request request);

    /**
     * The request failed: e is null for a status other than 200, else the cause.
     */
    void onFailure(Request request, Exception e);
}
