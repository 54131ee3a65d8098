/*
 * Reports a low battery level, gated by the lowBattery flag in both the filter and the policy.
 */
package com.welvitor.shared.events;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.welvitor.shared.AppResources;

public class LowBatteryEvent extends ReportEvent {

    @SerializedName("level")
    public float level;

    @Override
    public String describe(Context context) {
        // The level is scaled by 100 and truncated, so 0.157 shows as 15.
        return context.getString(AppResources.Strings.low_battery, (int)(level * 100));
    }

    @Override
    public boolean shouldReportByRules(FilterSettings filter) {
        return filter.lowBattery;
    }

    @Override
    public boolean shouldReportByPolicy(DeviceSettings policy) {
        return policy.lowBattery;
    }
}
