/*
 * Only the nested device_info object is mapped here, by Gson into a DeviceIdentity.
 */
package com.welvitor.shared.model;

import com.google.gson.annotations.SerializedName;

/**
 * The last status a child device reported, with the device it is about.
 */
public class DeviceStatus {

    @SerializedName("device_info")
    public DeviceIdentity deviceInfo;
}
