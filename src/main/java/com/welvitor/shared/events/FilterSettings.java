/*
 * Same shape as DeviceSettings but for list filtering; all fields are public, unchecked, and
 * default to false, null or zero.
 */
package com.welvitor.shared.events;

/**
 * A device's event list filter: which kinds of its events the list shows.
 */
public class FilterSettings {
    public String deviceId;
    public boolean suspiciousImages;
    public boolean contactCalls;
    public boolean nonContactCalls;
    public boolean internationalCalls;
    public boolean unknownCalls;
    public boolean lowBattery;
    public long updateTimestamp;
}
