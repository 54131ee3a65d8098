/*
 * Reads and writes one key of a SharedPreferences file supplied by PreferenceStore, choosing the
 * getter and putter from the item's type. Only String, Boolean and string sets come back as
 * written. Any other value is stored with toString and read back as a String, which the final cast
 * in get rejects.
 */
package com.dradaria.infra.prefs;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * One stored setting of type String, Boolean or a set of strings. A set is handed
 * out as a fresh HashSet, so changing it changes nothing until it is set again.
 */
public class PreferenceItem<T> {

    private static final String TAG = PreferenceItem.class.getSimpleName();

    private final SharedPreferences preferences;
    private final Class<T> type;
    private final String key;
    private final T defaultValue;

    PreferenceItem(SharedPreferences preferences, Class<T> type, String key, T defaultValue) {
        this.preferences = preferences;
        this.type = type;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    /**
     * Returns the stored value, or the default while none is stored.
     */
    @SuppressWarnings("unchecked")
    public T get() {
        Object value;
        if (Set.class.isAssignableFrom(type)) {
            // A set item skips the contains check and passes the default straight to getStringSet.
            // With a null default and no stored set, the result is null.
            Set<String> stored = preferences.getStringSet(key, (Set<String>) defaultValue);
            // Copied because the set SharedPreferences returns must not be changed.
            value = stored == null ? null : new HashSet<>(stored);
        } else if (!preferences.contains(key)) {
            value = defaultValue;
        } else if (type == Boolean.class) {
            // The false fallback is never used, since contains has already shown the key exists.
            value = preferences.getBoolean(key, false);
        } else {
            value = preferences.getString(key, null);
        }
        return type.cast(value);
    }

    /**
     * Stores the value; null removes it, so the default shows again.
     */
    @SuppressWarnings("unchecked")
    public void set(T value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Set) {
            // Copied so later changes to the caller's set do not alter what is written.
            editor.putStringSet(key, new HashSet<>((Set<String>) value));
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, value.toString());
        }
        // apply updates the in-memory values at once and writes to disk later, so a get straight
        // after sees the new value.
        editor.apply();
    }
}
