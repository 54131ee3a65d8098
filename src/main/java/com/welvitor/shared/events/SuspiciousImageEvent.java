/*
 * Reports a suspicious image with a fixed text carrying no details from the event, gated by the
 * suspiciousImages flag in the filter and in the policy.
 */
package com.welvitor.shared.events;

import android.content.Context;

import com.welvitor.shared.AppResources;

public class SuspiciousImageEvent extends ReportEvent {

    @Override
    public String describe(Context context) {
        return context.getString(AppResources.Strings.suspicious_image_detected);
    }

    @Override
    public boolean shouldReportByRules(FilterSettings filter) {
        return filter.suspiciousImages;
    }

    @Override
    public boolean shouldReportByPolicy(DeviceSettings policy) {
        return policy.suspiciousImages;
    }
}
