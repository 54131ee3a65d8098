/*
 * Each constructor call fills the fields from the given context and the running system, and Gson
 * then writes them under the snake_case keys.
 */
package com.welvitor.shared.network;

import android.content.Context;
import android.os.Build;

import com.google.gson.annotations.SerializedName;

/**
 * Base of every request body: says which app and system the request comes from.
 */
public class DeviceReport {

    @SerializedName("package_name")
    String packageName;

    @SerializedName("sdk_int")
    int sdkInt;

    public DeviceReport(Context context) {
        packageName = context.getPackageName();
        sdkInt = Build.VERSION.SDK_INT;
    }
}
