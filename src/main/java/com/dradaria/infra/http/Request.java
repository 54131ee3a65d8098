package com.dradaria.infra.http;

import java.util.HashMap;

/**
 * Wrapper for a simple generic http request
 */
public class Request {

    private static final String logTag = Request.class.getSimpleName();

    protected String tag;
    /**
     * getHeaders returns this map itself. Callers add entries to it directly, and HttpClient sends
     * every entry.
     */
    protected HashMap<String, String> headers = new HashMap<>();
    protected String url;
    protected String method;
    protected String body;
    protected String contentType;
    /**
     * Incremented by markAttempt on each send and never reset, so a reused request keeps counting.
     */
    protected int attempts;

    /**
     * Set by HttpClient after each send. Stays 0 until a response code is read.
     */
    protected int responseCode;
    /**
     * For codes 400 and above this holds the error body, joined without line breaks.
     */
    protected String responseBody;

    protected HttpCallback callback;

    /**
     * Request constructor
     * @param url Request url path
     */
    public Request(String url) {
        // Defaults to GET with text/plain. A body is only sent once the method is set to POST or
        // PUT.
        this.url = url;
        this.method = "GET";
        this.contentType = "text/plain";
    }

    /**
     * Set request callback.
     * @param callback Callback for this request.
     * @return this request
     */
    public Request setCallback(HttpCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     *  Set the tag for this request
     *  @param tag Tag to set for this request.
     *  @return this instance
     */
    public Request setTag(String tag) {
        this.tag = tag;
        return this;
    }

    /**
     * Return the attached callback
     * @return Request callback
     */
    HttpCallback getCallback() {
        return callback;
    }

    /**
     * Set the response code for this request
     * @param responseCode Response code to set
     */
    void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * Set the request http method
     * @param method Request method
     * @return this request
     */
    public Request setMethod(String method) {
        this.method = method;
        return this;
    }

    /**
     * Return this request tag
     * @return Request tag
     */
    public String getTag() {
        return tag;
    }

    /**
     * Set the body of this request
     * @param body Request body to set
     * @return this
     */
    public Request setBody(String body) {
        this.body = body;
        return this;
    }

    /**
     * Return the url of this request
     * @return Request url
     */
    public String getUrl() {
        return url;
    }

    /**
     * Set the request content type
     * @param contentType Request content type
     * @return this request
     */
    public Request setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    /**
     * Return the request body
     * @return Request body
     */
    public String getBody() {
        return body;
    }

    /**
     * Return the request http method
     * @return Request method
     */
    public String getMethod() {
        return method;
    }

    /**
     * Set the response body
     * @param responseBody Response body
     */
    void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    /**
     * Return the request headers
     * @return Request headers
     */
    public HashMap<String, String> getHeaders() {
        return headers;
    }

    /**
     * Return the request content type
     * @return Request content type
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Return the request response body
     * @return Request response body
     */
    public String getResponseBody() {
        return responseBody;
    }

    /**
     * Mark this request as being attempted to send to server
     */
    void markAttempt() {
        attempts++;
    }
}
