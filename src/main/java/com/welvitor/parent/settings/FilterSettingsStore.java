/*
 * Persists per-device filter flags in the filterSettings preference as a set of JSON strings, each
 * string holding one device's flags and update timestamp. Reading parses the stored strings in
 * turn until device_id matches; writing replaces the matching string with a newly serialized one
 * and stores the full set again. On a SettingsListEvent, every listed device that has no stored
 * entry is given defaults with all six flags true. The constructor passes itself to the located
 * Callback service so the @Subscribe handler receives events.
 */
package com.welvitor.parent.settings;

import com.google.common.eventbus.Subscribe;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.dradaria.infra.callback.Callback;
import com.dradaria.infra.locator.ServiceLocator;
import com.welvitor.parent.event.SettingsListEvent;
import com.welvitor.shared.events.FilterSettings;
import com.welvitor.shared.model.DeviceIdentity;

import java.util.HashSet;
import java.util.Iterator;

public class FilterSettingsStore {
    public FilterSettingsStore() {
        ServiceLocator.get(Callback.class).onSuccess(this);
    }

    /**
     * Writes the same keys getFilterSettings expects; renaming one on only one side makes stored
     * entries unreadable.
     */
    private JsonObject toJson(FilterSettings settings) {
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
     * Null means no stored string carries this device id. If a stored entry lacks any of the keys
     * read below, JsonObject.get returns null and the getter call throws a NullPointerException.
     */
    public FilterSettings getFilterSettings(String deviceId) {
        FilterSettings result = null;

        HashSet<String> settings = ServiceLocator.get(ObserverSettings.class).filterSettings.get();
        Gson gson = new Gson();
        JsonObject settingsObject = null;
        for (String s : settings) {
            settingsObject = gson.fromJson(s, JsonObject.class);
            String compareDeviceId = settingsObject.get("device_id").getAsString();
            if (deviceId.equals(compareDeviceId)) {
                break;
            }
            // Cleared after each non-matching entry, so a non-null value after the loop is the
            // match; otherwise an unknown id would return the last parsed entry.
            settingsObject = null;
        }

        if (settingsObject != null) {
            result = new FilterSettings();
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

    public void saveFilterSettings(FilterSettings settings) {
        HashSet<String> allSettings = ServiceLocator.get(ObserverSettings.class).filterSettings.get();
        Iterator<String> iterator = allSettings.iterator();
        Gson gson = new Gson();
        while (iterator.hasNext()) {
            JsonObject settingsObject = gson.fromJson(iterator.next(), JsonObject.class);
            String compareDeviceId = settingsObject.get("device_id").getAsString();
            // Old and new strings differ once any flag or the timestamp changes, so the old one
            // must go or the device would have two entries and a lookup could return either, since
            // HashSet order is unspecified. For example, device B stored with unknown_calls true
            // and saved with false ends with a single false entry.
            if (settings.deviceId.equals(compareDeviceId)) {
                //Settings found, remove from set, add again later
                iterator.remove();
                break;
            }
        }
        // Runs whether or not a match was found, so saving an unknown device adds it.
        allSettings.add(toJson(settings).toString());
        ServiceLocator.get(ObserverSettings.class).filterSettings.set(allSettings);
    }

    @Subscribe
    public void handleGetMonitoredDevicesSuccessEvent(SettingsListEvent event) {
        for (DeviceIdentity deviceIdentity : event.items) {
            FilterSettings restoredSettings = getFilterSettings(deviceIdentity.deviceId);
            // Stored settings are never overwritten here, and devices no longer listed keep their
            // entries; updateTimestamp keeps the FilterSettings default.
            if (restoredSettings == null) {
                FilterSettings settings = new FilterSettings();
                settings.deviceId = deviceIdentity.deviceId;
                settings.suspiciousImages = true;
                settings.contactCalls = true;
                settings.nonContactCalls = true;
                settings.internationalCalls = true;
                settings.unknownCalls = true;
                settings.lowBattery = true;
                saveFilterSettings(settings);
            }
        }
    }
}
