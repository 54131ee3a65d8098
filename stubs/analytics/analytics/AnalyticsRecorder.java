/*
 * Stand-in for the analytics service behind FirebaseAnalytics (Google's servers), which can't be
 * had here: a Robolectric shadow of FirebaseAnalytics that keeps, in order, every event the app
 * logs. robolectric.properties sets it for every test, as any page logs its screen.
 */
package analytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every logged event: its name and its parameters.
 */
@Implements(FirebaseAnalytics.class)
public class AnalyticsRecorder {

    public static final List<Object[]> loggedEvents = new ArrayList<>();

    @Implementation
    protected void logEvent(String name, Bundle params) {
        synchronized (loggedEvents) {
            // Only recorded in memory; FirebaseAnalytics.logEvent sends events to the analytics
            // service.
            loggedEvents.add(new Object[]{name, params});
        }
    }
}
