/*
 * Opens one private SharedPreferences file per subclass and hands that same file to every item the
 * subclass creates.
 */
package com.dradaria.infra.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Base of a settings class: each setting is a {@link PreferenceItem} in one SharedPreferences file
 * named after the subclass.
 */
public abstract class PreferenceStore {

    private static final String TAG = PreferenceStore.class.getSimpleName();

    private final SharedPreferences preferences;

    protected PreferenceStore(Context context) {
        // getClass gives the runtime subclass, so ObserverSettings stores its items in a file
        // named ObserverSettings. Two subclasses with the same simple name share one file.
        preferences = context.getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE);
    }

    protected <T> PreferenceItem<T> createItem(Class<T> type, String key, T defaultValue) {
        return new PreferenceItem<>(preferences, type, key, defaultValue);
    }
}
