/*
 * Keeps, in memory, the latest status and the display name of each device, updated only through
 * events. The constructor hands itself to the located Callback service, and the @Subscribe methods
 * are Guava EventBus handlers; the getters return null for an id not yet seen.
 */
package com.welvitor.parent.devicecache;

import com.google.common.eventbus.Subscribe;
import com.dradaria.infra.callback.Callback;
import com.dradaria.infra.locator.ServiceLocator;
import com.welvitor.parent.event.DeviceReportMessage;
import com.welvitor.parent.event.DeviceUpdateMessage;
import com.welvitor.parent.event.SettingsListEvent;
import com.welvitor.shared.model.DeviceStatus;
import com.welvitor.shared.model.DeviceIdentity;

import java.util.HashMap;
import java.util.List;

public class DeviceStatusCache {
    //cache of the reported status and the name of each device

    private HashMap<String, DeviceStatus> deviceStatuses = new HashMap<>();
    /**
     * Keyed by device id; rebuilt from scratch on each device list.
     */
    private HashMap<String, String> deviceNames = new HashMap<>();

    public DeviceStatusCache() {
        ServiceLocator.get(Callback.class).onSuccess(this);
    }

    public DeviceStatus getDeviceStatus(String deviceId) {
        return deviceStatuses.get(deviceId);
    }

    public String getDeviceName(String deviceId) {
        return deviceNames.get(deviceId);
    }

    @Subscribe
    public void handleDeviceStatusArrived(DeviceReportMessage event) {
        // Pushed reports and requested updates share one map, so whichever arrives last wins for
        // that device; entries are never removed.
        deviceStatuses.put(event.getDeviceId(), event.getData());
    }

    @Subscribe
    public void handleDeviceStatusRequested(DeviceUpdateMessage event) {
        deviceStatuses.put(event.getDeviceId(), event.getData());
    }

    @Subscribe
    public void handleGetMonitoredDevicesSuccess(SettingsListEvent event) {
        List<DeviceIdentity> items = event.items;
        // Cleared first so devices missing from the new list lose their names; a duplicate id in
        // the list keeps its last name.
        deviceNames.clear();
        for (DeviceIdentity deviceIdentity : items) {
            deviceNames.put(deviceIdentity.deviceId, deviceIdentity.deviceName);
        }
    }
}
