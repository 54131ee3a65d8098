/*
 * Immutable holder for one list row: id, name and the pending flag are set once by the constructor
 * and only read through getters, with nothing checked or derived.
 */
package com.welvitor.parent.adapter;

/**
 * One row of the device list: a child device, or a pending invite that has no id yet.
 */
public class DeviceItem {

    private static final String TAG = DeviceItem.class.getSimpleName();

    private final String id;
    private final String name;
    private final boolean pending;

    public DeviceItem(String id, String name, boolean pending) {
        this.id = id;
        this.name = name;
        this.pending = pending;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isPending() {
        return pending;
    }
}
