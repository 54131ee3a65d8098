/*
 * Describes a missed call by its contact. Its rules sort the caller the same way as the call-ended
 * event, but its policy check accepts every missed call.
 */
package com.welvitor.shared.events;

import android.content.Context;
import android.text.TextUtils;

import com.welvitor.shared.AppResources;

public class MissedCallEvent extends CallEvent {

    @Override
    public String describe(Context context) {
        return context.getString(AppResources.Strings.missed_call_from, contact);
    }

    @Override
    public boolean shouldReportByRules(FilterSettings filter) {
        // A null contact is a non-contact; "Unknown" in any letter case matches only the third
        // clause, since the first two exclude it.
        return (filter.contactCalls && !TextUtils.isEmpty(contact) && !contact.equalsIgnoreCase(number) && !contact.equalsIgnoreCase(CallEvent.UNKNOWN_CALLER)) ||
                (filter.nonContactCalls && (TextUtils.isEmpty(contact) || (contact.equalsIgnoreCase(number) && !contact.equalsIgnoreCase(CallEvent.UNKNOWN_CALLER)))) ||
               (filter.unknownCalls && CallEvent.UNKNOWN_CALLER.equalsIgnoreCase(contact));
    }

    @Override
    public boolean shouldReportByPolicy(DeviceSettings policy) {
        return true;
    }
}
