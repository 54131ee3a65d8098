/*
 * Declares the persisted preference items for the observer side, each with a storage key and
 * default. deviceSettings and filterSettings hold sets of per-device JSON strings maintained by
 * DeviceSettingsStore and FilterSettingsStore.
 */
package com.welvitor.parent.settings;

import android.content.Context;

import com.dradaria.infra.prefs.PreferenceItem;
import com.dradaria.infra.prefs.PreferenceStore;

import java.util.HashSet;

public class ObserverSettings extends PreferenceStore {
    /**
     * Null until a token is stored.
     */
    public final PreferenceItem<String> observerToken = createItem(String.class, "observer_token", null);
    public final PreferenceItem<HashSet> pendingDevices = createItem(HashSet.class, "pending_devices", new HashSet<>());
    public final PreferenceItem<HashSet> deviceSettings = createItem(HashSet.class, "device_settings", new HashSet<>());
    public final PreferenceItem<HashSet> filterSettings = createItem(HashSet.class, "filter_settings", new HashSet<>());
    /**
     * Defaults to false until agreement is recorded.
     */
    public final PreferenceItem<Boolean> termsAgreed = createItem(Boolean.class, "is_terms_agreed", false);

    public ObserverSettings(Context context) {
        super(context);
    }
}
