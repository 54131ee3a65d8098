/*
 * Wraps a public list of DeviceIdentity items, stored as the reference given to the constructor.
 */
package com.welvitor.parent.event;

import com.welvitor.shared.model.DeviceIdentity;

import java.util.List;

public class SettingsListEvent {

    public List<DeviceIdentity> items;

    public SettingsListEvent(List<DeviceIdentity> items) {
        this.items = items;
    }
}
