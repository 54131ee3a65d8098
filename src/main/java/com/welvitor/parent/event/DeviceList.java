package com.welvitor.parent.event;

import com.welvitor.shared.model.AppUsageStat;

import java.util.List;

/**
 * Holds a device id and its app usage statistics. Only the usage list is exposed through a getter.
 */
public class DeviceList {

    private String deviceId;
    private List<AppUsageStat> appUsages;

    public DeviceList(String deviceId, List<AppUsageStat> appUsages) {
        this.deviceId = deviceId;
        this.appUsages = appUsages;
    }

    public List<AppUsageStat> getAppUsages() {
        return appUsages;
    }
}
