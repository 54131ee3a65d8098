/*
 * Stand-in for the analytics measurement service (Google Play services), which can't be had here.
 * It keeps, in order, every event that the analytics facade com.google.firebase.a.a hands it.
 * Only what the facade calls: a(Context) (the service), n() (the facade), m() (the event logger)
 * and a(String, Bundle) (log one event).
 */
package com.google.android.gms.c;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class bb {

    private static bb instance;

    /**
     * Every logged event: its name and its parameters.
     */
    public final List<Object[]> loggedEvents = new ArrayList<>();

    private final com.google.firebase.a.a facade = new com.google.firebase.a.a(this);

    public static synchronized bb a(Context context) {
        if (instance == null) {
            instance = new bb();
        }
        return instance;
    }

    public com.google.firebase.a.a n() {
        return facade;
    }

    public bb m() {
        return this;
    }

    public synchronized void a(String name, Bundle params) {
        loggedEvents.add(new Object[]{name, params});
    }
}
