/*
 * Wraps an AppUsageStat for the usage list; the name and the usage time shown both come from that
 * stat's fields.
 */
package com.welvitor.parent.adapter;

import com.welvitor.shared.model.AppUsageStat;

/**
 * App usage item class.
 */
public class AppUsageItem {

    private static final String logTag = AppUsageItem.class.getSimpleName();

    private String appName;
    private AppUsageStat usage;

    public AppUsageItem(String appName, AppUsageStat usage) {
        this.appName = appName;
        this.usage = usage;
    }

    public String getAppName() {
        return usage.appName;
    }

    public long getUsageTime() {
        return usage.usageTime;
    }
}
