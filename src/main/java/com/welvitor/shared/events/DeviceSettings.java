/*
 * Plain mutable fields, one flag per event kind plus the device id and updateTimestamp; the class
 * has no logic or checks.
 */
package com.welvitor.shared.events;

/**
 * A device's notification policy: which kinds of its events become a notification.
 */
public class DeviceSettings {
    public String deviceId;
    public boolean suspiciousImages;
    public boolean contactCalls;
    public boolean nonContactCalls;
    public boolean internationalCalls;
    public boolean unknownCalls;
    public boolean lowBattery;
    public long updateTimestamp;
}
