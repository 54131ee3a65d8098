package com.welvitor.parent.event;

import com.welvitor.shared.model.EventRecord;

import java.util.List;

/**
 * Pairs a device id with its event records; the list is stored as the reference passed in.
 */
public class AppUsageReport {

    public String deviceId;
    public List<EventRecord> events;

    public AppUsageReport(String deviceId, List<EventRecord> events) {

        this.deviceId = deviceId;
        this.events = events;
    }
}
