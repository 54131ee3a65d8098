/*
 * Gson maps device_id and device_name onto these two public fields; either stays null when its key
 * is absent.
 */
package com.welvitor.shared.model;

import com.google.gson.annotations.SerializedName;

/**
 * A child device: its id and the name the parent gave it.
 */
public class DeviceIdentity {

    @SerializedName("device_id")
    public String deviceId;

    @SerializedName("device_name")
    public String deviceName;
}
