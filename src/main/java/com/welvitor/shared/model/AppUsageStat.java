/*
 * Gson maps the snake_case keys onto the fields.
 */
package com.welvitor.shared.model;

import com.google.gson.annotations.SerializedName;

/**
 * Time one app spent in the foreground on a child device. Natural order is by that time, least
 * first.
 */
public class AppUsageStat implements Comparable<AppUsageStat> {

    @SerializedName("package_name")
    public String packageName;

    @SerializedName("app_name")
    public String appName;

    /**
     * Milliseconds in the foreground.
     */
    @SerializedName("usage_time")
    public long usageTime;

    @Override
    public int compareTo(AppUsageStat other) {
        // Long.compare avoids the overflow that casting a subtraction to int could cause; for
        // example, 500 against 2000 gives a negative result.
        return Long.compare(usageTime, other.usageTime);
    }
}
