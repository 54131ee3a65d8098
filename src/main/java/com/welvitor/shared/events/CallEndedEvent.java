/*
 * Turns a finished call into a text with its duration and decides whether to report it by sorting
 * the caller as a contact, a non-contact or unknown.
 */
package com.welvitor.shared.events;

import android.content.Context;
import android.text.TextUtils;

import com.dradaria.infra.time.DurationFormatter;
import com.welvitor.shared.AppResources;

public class CallEndedEvent extends CallEvent {

    @Override
    public String describe(Context context) {
        String duration = DurationFormatter.formatDuration(ended - started);
        if (incoming) {
            return context.getString(AppResources.Strings.incoming_call_ended_from, contact, duration);
        } else {
            return context.getString(AppResources.Strings.outgoing_call_ended_from, contact, duration);
        }
    }

    @Override
    public boolean shouldReportByRules(FilterSettings filter) {
        // A named contact must be non-empty, differ from the number and not be "unknown"; an empty
        // or null contact, or one equal to the number, is a non-contact, so contact "555" with
        // number "555" matches only the second clause. The emptiness test runs first, so a null
        // contact never reaches equalsIgnoreCase.
        return (filter.contactCalls && !TextUtils.isEmpty(contact) && !contact.equalsIgnoreCase(number) && !contact.equalsIgnoreCase(CallEvent.UNKNOWN_CALLER)) ||
                (filter.nonContactCalls && (TextUtils.isEmpty(contact) || (contact.equalsIgnoreCase(number) && !contact.equalsIgnoreCase(CallEvent.UNKNOWN_CALLER)))) ||
                (filter.unknownCalls && CallEvent.UNKNOWN_CALLER.equalsIgnoreCase(contact));
    }

    @Override
    public boolean shouldReportByPolicy(DeviceSettings policy) {
        // Same three caller classes as the rules above, each gated by its device policy flag.
        return (policy.contactCalls && !TextUtils.isEmpty(contact) && !contact.equalsIgnoreCase(number) && !contact.equalsIgnoreCase(CallEvent.UNKNOWN_CALLER)) ||
                (policy.nonContactCalls && (TextUtils.isEmpty(contact) || (contact.equalsIgnoreCase(number) && !contact.equalsIgnoreCase(CallEvent.UNKNOWN_CALLER)))) ||
                (policy.unknownCalls && CallEvent.UNKNOWN_CALLER.equalsIgnoreCase(contact));
    }
}
