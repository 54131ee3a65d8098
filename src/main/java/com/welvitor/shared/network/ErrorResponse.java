/*
 * Both fields are public and filled by Gson from the keys code and message.
 */
package com.welvitor.shared.network;

import com.google.gson.annotations.SerializedName;

/**
 * The part every backend answer has: code 0 for success, else the code and its message.
 */
public class ErrorResponse {

    @SerializedName("code")
    public int code;

    @SerializedName("message")
    public String message;
}
