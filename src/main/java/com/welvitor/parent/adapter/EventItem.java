/*
 * Wraps a ReportEvent for the event list. It gives the adapter the event's timestamp, a
 * description built with a Context, and whether the event passes a FilterSettings through its own
 * shouldReportByRules.
 */
package com.welvitor.parent.adapter;

import android.content.Context;

import com.welvitor.shared.events.FilterSettings;
import com.welvitor.shared.events.ReportEvent;

/**
 * Event item class.
 */
public class EventItem {

    private static final String logTag = EventItem.class.getSimpleName();

    private String title;
    private ReportEvent event;

    public EventItem(String title, ReportEvent event) {
        this.title = title;
        this.event = event;
    }

    public long getTimestamp() {
        return event.timestamp;
    }

    public String getDescription(Context context) {
        return event.describe(context);
    }

    public boolean matches(FilterSettings filterSettings) {
        // EventAdapter's filter calls this off the main thread while it holds the allEvents lock.
        return event.shouldReportByRules(filterSettings);
    }

    public void onItemClick() {

    }
}
