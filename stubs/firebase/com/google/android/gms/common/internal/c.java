/*
 * Stand-in for Google Play services' argument check, which can't be had here: a(value) refuses
 * null.
 */
package com.google.android.gms.common.internal;

public final class c {

    public static <T> T a(T value) {
        if (value == null) {
            throw new NullPointerException("null reference");
        }
        return value;
    }
}
