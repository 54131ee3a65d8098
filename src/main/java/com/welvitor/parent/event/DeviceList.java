package com.welvitor.parent.event;

import com.welvitor.shared.model.AppUsageStat;

import java.util.List;

public class DeviceList {

    private String name;
    private List<AppUsageStat> devices;

    public DeviceList(String name, List<AppUsageStat> devices) {
        this.name = name;
        this.devices = devices;
    }

    public List<AppUsageStat> getDevices() {
        return devices;
    }
}
