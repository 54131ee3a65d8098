/*
 * Keeps one Typeface per number in a static SparseArray, creating it on first request from a table
 * of family names.
 */
package com.dradaria.infra.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;

/**
 * Typefaces by number, each made once: the number picks a system font family.
 */
public class TypefaceCache {

    private static final String TAG = TypefaceCache.class.getSimpleName();

    /**
     * The index is the number. Entries 2 and 7 both name sans-serif-light, yet they are created
     * and cached separately.
     */
    private static final String[] FAMILIES = {
            "sans-serif", "sans-serif-thin", "sans-serif-light", "sans-serif-medium",
            "sans-serif-black", "sans-serif-condensed", "serif", "sans-serif-light"
    };

    private static final SparseArray<Typeface> cache = new SparseArray<>();

    private TypefaceCache() {
    }

    /**
     * Returns the typeface of the given number; an unknown number gives the default typeface.
     */
    public static synchronized Typeface getTypeface(Context context, int number) {
        // Synchronized because SparseArray does no locking of its own.
        Typeface typeface = cache.get(number);
        // Unknown numbers are cached too, so -1 maps to Typeface.DEFAULT from then on.
        if (typeface == null) {
            typeface = number >= 0 && number < FAMILIES.length
                    ? Typeface.create(FAMILIES[number], Typeface.NORMAL) : Typeface.DEFAULT;
            cache.put(number, typeface);
        }
        return typeface;
    }
}
