/*
 * Describes an outgoing call by the contact dialled; both report checks return false whatever the
 * filter or policy settings hold.
 */
package com.welvitor.shared.events;

import android.content.Context;

import com.welvitor.shared.AppResources;

public class OutgoingCallEvent extends CallEvent {
    @Override
    public String describe(Context context) {
        return context.getString(AppResources.Strings.outgoing_call_to, contact);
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
