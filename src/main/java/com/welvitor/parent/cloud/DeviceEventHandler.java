/*
 * Turns a device event message into a user notification. execute parses the JSON into a fresh
 * instance of this class and lets EventFactory build a ReportEvent from its event id and report. A
 * notification is posted only when stored settings exist for the device and the event's policy
 * allows it. parseId folds the device id into an int that serves as the PendingIntent request code
 * and, with the event id added, as the notification id.
 */
package com.welvitor.parent.cloud;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.dradaria.infra.locator.ServiceLocator;
import com.dradaria.infra.log.Logger;
import com.welvitor.parent.R;
import com.welvitor.parent.settings.DeviceSettingsStore;
import com.welvitor.parent.view.TabbedDetailsActivity;
import com.welvitor.shared.cloud.CloudCommand;
import com.welvitor.shared.events.DeviceSettings;
import com.welvitor.shared.events.EventFactory;
import com.welvitor.shared.events.ReportEvent;

/**
 * Handle device events.
 */
public class DeviceEventHandler extends CloudCommand {

    private final static String TAG = DeviceEventHandler.class.getSimpleName();

    /**
     * Gson fills these public fields from the JSON keys named in SerializedName. execute reads
     * them from the parsed copy, never from the instance it runs on.
     */
    @SerializedName("device_id")
    public String deviceId;

    @SerializedName("device_name")
    public String deviceName;

    @SerializedName("event_id")
    public int eventId;

    @SerializedName("report")
    public String report;

    /**
     * Folds the characters of an id into a number used to tell notifications apart.
     */
    private int parseId(String value) {
        // A null value throws here, and an empty string gives 0. Letters map to their offset from
        // 'a'. Other characters go through Character.getNumericValue, which gives -1 when there is
        // no numeric value. For "a1", 'a' gives (0+0)*10=0 and '1' gives (1+0)*10=10, so the
        // result is 10. Long ids wrap around the int range.
        char[] digits = value.toCharArray();

        int result = 0;

        for (char c : digits) {
            int digit = c;

            if (Character.isLetter(digit)) {
                digit = digit - 'a';
            } else {
                digit = Character.getNumericValue(digit);
            }

            result = (digit + result) * 10;
        }
        return result;
    }

    @Override
    public void execute(Context context, String messageText) {

        Gson gson = new Gson();
        DeviceEventHandler deviceEvent = gson.fromJson(messageText, DeviceEventHandler.class);
        // A null event shows nothing.
        ReportEvent event = EventFactory.parse(deviceEvent.eventId, deviceEvent.report);

        if (event != null) {
            DeviceSettingsStore deviceSettingsStore = ServiceLocator.get(DeviceSettingsStore.class);
            DeviceSettings deviceSettings = deviceSettingsStore.getDeviceSettings(deviceEvent.deviceId);
            if (deviceSettings == null) {
                Logger.error(TAG, "Did not find settings for device id %s", deviceEvent.deviceId);
                return;
            }

            if (event.shouldReportByPolicy(deviceSettings)) {
                String text = event.describe(context);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(context.getString(R.string.event_from) + "\"" + deviceEvent.deviceName + "\"")
                        .setContentText(text)
                        .setAutoCancel(true);

                // FLAG_UPDATE_CURRENT with a per-device request code means a later notification
                // for the same device updates the existing PendingIntent's extras.
                PendingIntent intent = PendingIntent.getActivity(context, parseId(deviceEvent.deviceId), TabbedDetailsActivity.createIntent(context, deviceEvent.deviceId), PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(intent);

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // A repeat of the same event for the same device reuses this id and replaces the
                // earlier notification. For example, parseId 10 plus event 3 gives id 13.
                int notificationId = parseId(deviceEvent.deviceId) + deviceEvent.eventId;
                Notification notification = builder.build();
                notificationManager.notify(notificationId, notification);
            }
        }
    }
}
