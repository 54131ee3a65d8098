/*
 * Base of every report event: a timestamp read from JSON, a localized description from each
 * subclass, and two report checks that accept by default unless overridden. Events sort by
 * timestamp through Comparable.
 */
package com.welvitor.shared.events;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

abstract public class ReportEvent implements Comparable {

    @SerializedName("timestamp")
    public long timestamp;

    abstract public String describe(Context context);

    // Orders events by timestamp; a null event sorts before any other.
    public int compareTimestamp(ReportEvent other) {
        if (other == null || this.timestamp > other.timestamp) {
            return 1;
        }

        if (this.timestamp == other.timestamp) {
            return 0;
        }

        return -1;
    }

    public boolean shouldReportByRules(FilterSettings filter) {
        return true;
    }

    public boolean shouldReportByPolicy(DeviceSettings policy) {
        return true;
    }

    @Override
    public int compareTo(Object o) {
        // The cast throws ClassCastException for anything that is not a ReportEvent.
        return compareTimestamp((ReportEvent) o);
    }
}
