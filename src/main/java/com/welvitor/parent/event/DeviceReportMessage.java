package com.welvitor.parent.event;

import com.welvitor.shared.model.DeviceStatus;

/**
 * Carries a device id with a parsed DeviceStatus. DeviceStatusHandler builds one from each status
 * message and passes it to the Callback service.
 */
public class DeviceReportMessage {

    private String deviceId;
    private DeviceStatus data;

    public DeviceReportMessage(String deviceId, DeviceStatus data) {
        this.deviceId = deviceId;
        this.data = data;
    }

    public DeviceStatus getData() {
        return data;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
