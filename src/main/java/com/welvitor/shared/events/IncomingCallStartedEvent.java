/*
 * Describes the start of an incoming call by its contact; both report checks return false whatever
 * the filter or policy settings hold, unlike the ended and missed calls.
 */
package com.welvitor.shared.events;

import android.content.Context;

import com.welvitor.shared.AppResources;

public class IncomingCallStartedEvent extends CallEvent {
    @Override
    public String describe(Context context) {
        return context.getString(AppResources.Strings.incoming_call_started_from, contact);
    }

    @Override
    public boolean shouldReportByRules(FilterSettings filter) {
        return false;
    }

    @Override
    public boolean shouldReportByPolicy(DeviceSettings policy) {
        return false;
    }
}
