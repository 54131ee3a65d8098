/*
 * Persists per-device settings flags in the deviceSettings preference as a set of JSON strings,
 * one per device. Lookups parse the stored strings until device_id matches; saves drop that
 * device's old string, add a freshly serialized one, and write the whole set back. When a
 * SettingsListEvent arrives, each listed device without stored settings gets a default entry with
 * every flag on. The constructor hands itself to the Callback service so the @Subscribe handler is
 * reached.
 */
package com.welvitor.parent.settings;

import com.google.common.eventbus.Subscribe;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.dradaria.infra.callback.Callback;
import com.dradaria.infra.locator.ServiceLocator;
import com.welvitor.parent.event.SettingsListEvent;
import com.welvitor.shared.events.DeviceSettings;
import com.welvitor.shared.model.DeviceIdentity;

import java.util.HashSet;
import java.util.Iterator;

public class DeviceSettingsStore {
    public DeviceSettingsStore() {
        ServiceLocator.get(Callback.class).onSuccess(this);
    }

    /**
     * Key names here must match the ones getDeviceSettings reads back, or the entry cannot be
     * restored.
     */
    private JsonObject toJson(DeviceSettings settings) {
        JsonObject result = new JsonObject();
        result.addProperty("device_id", settings.deviceId);
        result.addProperty("suspicious_images", settings.suspiciousImages);
        result.addProperty("contact_calls", settings.contactCalls);
        result.addProperty("non_contact_calls", settings.nonContactCalls);
        result.addProperty("international_calls", settings.internationalCalls);
        result.addProperty("unknown_calls", settings.unknownCalls);
        result.addProperty("low_battery", settings.lowBattery);
        result.addProperty("update_timestamp", settings.updateTimestamp);
        return result;
    }

    /**
     * Returns null when no stored string has this device id. An entry missing any read key makes
     * JsonObject.get return null and this call throw a NullPointerException.
     */
    public DeviceSettings getDeviceSettings(String deviceId) {
        DeviceSettings result = null;

        HashSet<String> settings = ServiceLocator.get(ObserverSettings.class).deviceSettings.get();
        Gson gson = new Gson();
        JsonObject settingsObject = null;
        for (String s : settings) {
            settingsObject = gson.fromJson(s, JsonObject.class);
            String compareDeviceId = settingsObject.get("device_id").getAsString();
            if (deviceId.equals(compareDeviceId)) {
                break;
            }
            // Reset after each miss so a non-null object after the loop means a match; without it
            // an unknown id would get the last entry parsed.
            settingsObject = null;
        }

        if (settingsObject != null) {
            result = new DeviceSettings();
            result.deviceId = settingsObject.get("device_id").getAsString();
            result.suspiciousImages = settingsObject.get("suspicious_images").getAsBoolean();
            result.contactCalls = settingsObject.get("contact_calls").getAsBoolean();
            result.nonContactCalls = settingsObject.get("non_contact_calls").getAsBoolean();
            result.internationalCalls = settingsObject.get("international_calls").getAsBoolean();
            result.unknownCalls = settingsObject.get("unknown_calls").getAsBoolean();
            result.lowBattery = settingsObject.get("low_battery").getAsBoolean();
            result.updateTimestamp = settingsObject.get("update_timestamp").getAsLong();
        }
        return result;
    }

    public void saveDeviceSettings(DeviceSettings settings) {
        HashSet<String> allSettings = ServiceLocator.get(ObserverSettings.class).deviceSettings.get();
        Iterator<String> iterator = allSettings.iterator();
        Gson gson = new Gson();
        while (iterator.hasNext()) {
            JsonObject settingsObject = gson.fromJson(iterator.next(), JsonObject.class);
            String compareDeviceId = settingsObject.get("device_id").getAsString();
            // The new string differs from the old one whenever a flag or the timestamp changes, so
            // without removal the set would hold two entries for the device and lookups, following
            // unspecified HashSet order, could return either. Example: stored A with low_battery
            // true, saving A with low_battery false leaves only the false entry.
            if (settings.deviceId.equals(compareDeviceId)) {
                //Settings found, remove from set, add again later
                iterator.remove();
                break;
            }
        }
        // Also reached when no match exists, so a save doubles as an insert.
        allSettings.add(toJson(settings).toString());
        ServiceLocator.get(ObserverSettings.class).deviceSettings.set(allSettings);
    }

    @Subscribe
    public void handleGetMonitoredDevicesSuccessEvent(SettingsListEvent event) {
        for (DeviceIdentity deviceIdentity : event.items) {
            DeviceSettings restoredSettings = getDeviceSettings(deviceIdentity.deviceId);
            // Existing settings are kept as stored, and entries for devices absent from the event
            // stay in place; updateTimestamp is left at the DeviceSettings default.
            if (restoredSettings == null) {
                DeviceSettings settings = new DeviceSettings();
                settings.deviceId = deviceIdentity.deviceId;
                settings.suspiciousImages = true;
                settings.contactCalls = true;
                settings.nonContactCalls = true;
                settings.internationalCalls = true;
                settings.unknownCalls = true;
                settings.lowBattery = true;
                saveDeviceSettings(settings);
            }
        }
    }
}
