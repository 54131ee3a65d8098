/*
 * Fixes the event name and builds a one-entry Bundle; screenParams is static because it must run
 * before the super constructor call.
 */
package com.welvitor.shared.event;

import android.os.Bundle;

/**
 * A page was shown: logged as the analytics event "screen_view" with the page in "screen_name".
 */
public class ScreenEvent extends AnalyticsEvent {

    public ScreenEvent(String screenName) {
        super("screen_view", screenParams(screenName));
    }

    private static Bundle screenParams(String screenName) {
        Bundle params = new Bundle();
        params.putString("screen_name", screenName);
        return params;
    }
}
