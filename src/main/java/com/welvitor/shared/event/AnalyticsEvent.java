/*
 * Pairs a NamedEvent name with a Bundle of parameters.
 */
package com.welvitor.shared.event;

import android.os.Bundle;

/**
 * An analytics event with its name and parameters, logged by the application's analytics.
 */
public class AnalyticsEvent extends NamedEvent {

    private final Bundle params;

    public AnalyticsEvent(String name) {
        // The one-argument form supplies an empty Bundle, so getParams() never returns null on
        // that path.
        this(name, new Bundle());
    }

    public AnalyticsEvent(String name, Bundle params) {
        super(name);
        this.params = params;
    }

    public Bundle getParams() {
        return params;
    }
}
