/*
 * Parses a device status message and hands it, wrapped in a DeviceReportMessage keyed by the
 * status's own device id, to the Callback service.
 */
package com.welvitor.parent.cloud;

import android.content.Context;

import com.google.gson.Gson;
import com.dradaria.infra.callback.Callback;
import com.dradaria.infra.locator.ServiceLocator;
import com.welvitor.parent.event.DeviceReportMessage;
import com.welvitor.shared.cloud.CloudCommand;
import com.welvitor.shared.model.DeviceStatus;

/**
 * Convert device status to report.
 */
public class DeviceStatusHandler extends CloudCommand {

    @Override
    public void execute(Context context, String messageText) {

        Gson gson = new Gson();
        DeviceStatus deviceStatus = gson.fromJson(messageText, DeviceStatus.class);
        // A message without deviceInfo throws a NullPointerException here.
        ServiceLocator.get(Callback.class).onCancel(new DeviceReportMessage(deviceStatus.deviceInfo.deviceId, deviceStatus));
    }
}
