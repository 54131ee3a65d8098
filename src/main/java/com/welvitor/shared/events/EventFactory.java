/*
 * Builds a typed report event from a numeric type code and a JSON body: the code picks the
 * concrete class and Gson fills its fields. Either step can yield null, so callers must check the
 * result.
 */
package com.welvitor.shared.events;

import com.google.gson.Gson;
import com.dradaria.infra.log.Logger;

public class EventFactory {

    private static final String TAG = EventFactory.class.getSimpleName();

    public static ReportEvent parse(int type, String json) {
        // A fresh Gson is made on every call; keys absent from the JSON leave fields at their
        // defaults.
        Gson gson = new Gson();
        ReportEvent reportEvent = null;
        Class reportEventClass = classForType(type);
        // Unknown codes skip parsing and return null without any log entry.
        if (reportEventClass != null) {
            try {
                reportEvent = (ReportEvent) gson.fromJson(json, reportEventClass);
            } catch (Exception e) {
                Logger.errorWithCause(TAG, e, "Failed to parse report event");
            }
        }
        return reportEvent;
    }

    // Maps an event type code to its event class; unknown codes give null.
    public static Class classForType(int type) {
        Class klass = null;
        switch (type) {
            case 1000:
                klass = IncomingCallEvent.class;
                break;
            case 1001:
                klass = MissedCallEvent.class;
                break;
            case 1002:
                klass = IncomingCallStartedEvent.class;
                break;
            case 1003:
                klass = OutgoingCallEvent.class;
                break;
            case 1004:
                klass = CallEndedEvent.class;
                break;
            case 1100:
                klass = LowBatteryEvent.class;
                break;
            case 1300:
                klass = SuspiciousImageEvent.class;
                break;
        }

        return klass;
    }
}
