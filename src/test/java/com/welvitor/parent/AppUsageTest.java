/*
 * Drives the device details screen's app usage tab through Robolectric and checks the three ways
 * it can end: a list of per-app totals, an error or offline message with a refresh button, or a
 * timeout message. Each test opens the screen with open, which stores the observer token before
 * the activity is built. It then either waits with waitForAnswer or moves the main looper clock
 * forward before reading the views.
 */
package com.welvitor.parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dradaria.infra.callback.Callback;
import com.dradaria.infra.http.HttpClient;
import com.dradaria.infra.http.Request;
import com.dradaria.infra.locator.ServiceLocator;
import com.welvitor.parent.event.SettingsListEvent;
import com.welvitor.parent.settings.ObserverSettings;
import com.welvitor.parent.view.TabbedDetailsActivity;
import com.welvitor.shared.model.DeviceIdentity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * The app usage tab of a device's details.
 */
public class AppUsageTest extends AppTestBase {

    /**
     * Builds and sets up the activity for the given device id through TabbedDetailsActivity's own
     * createIntent. It then idles the main looper so work posted during start-up has run before
     * the caller reads any view.
     */
    private static TabbedDetailsActivity open(String deviceId) {
        // Set before the activity is built, because the screen's first load happens during setup.
        ServiceLocator.get(ObserverSettings.class).observerToken.set(TOKEN);
        TabbedDetailsActivity activity = Robolectric.buildActivity(TabbedDetailsActivity.class,
                TabbedDetailsActivity.createIntent(RuntimeEnvironment.getApplication(), deviceId)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void waitForAnswer(final TabbedDetailsActivity activity) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Either view counts as an answer: layout_data is shown on success and btn_refresh
                // on failure, so one wait serves both outcomes.
                return shown(find(activity, R.id.layout_data)) || shown(find(activity, R.id.btn_refresh));
            }
        });
    }

    private static String row(TabbedDetailsActivity activity, int position) {
        RecyclerView list = find(activity, R.id.recycler_view);
        // findViewHolderForAdapterPosition gives null for a row that is not bound, so callers only
        // ask for positions within the item count.
        android.view.View item = list.findViewHolderForAdapterPosition(position).itemView;
        // Joins the app name and its time text with one space, giving strings such as "Video 50m
        // 0s".
        return ((TextView) item.findViewById(R.id.txt_app_name)).getText() + " "
                + ((TextView) item.findViewById(R.id.txt_time)).getText();
    }

    @Test
    public void theUsageOfEachAppIsSummedAndShownMostFirst() throws Exception {
        DeviceIdentity ann = new DeviceIdentity();
        ann.deviceId = "child-ann";
        ann.deviceName = "Ann's phone";
        // Hands Ann's identity to the Callback's onCancel so the screen has a name for child-ann;
        // the subtitle check below depends on it.
        ServiceLocator.get(Callback.class).onCancel(new SettingsListEvent(Collections.singletonList(ann)));

        TabbedDetailsActivity activity = open("child-ann");
        // The subtitle comes from the device list delivered above and is checked before the usage
        // answer is awaited.
        assertEquals("Ann's phone", activity.getSupportActionBar().getSubtitle());
        waitForAnswer(activity);
        assertEquals(3, ((RecyclerView) find(activity, R.id.recycler_view)).getAdapter().getItemCount());
        // Rows must come out in falling order of time: 50, then 40, then 10 minutes.
        assertEquals("Video 50m 0s", row(activity, 0));
        assertEquals("Maps 40m 0s", row(activity, 1));
        assertEquals("Chat 10m 0s", row(activity, 2));
    }

    @Test
    public void aBackendErrorAndNoNetworkShowTheirMessageAndRefreshLoadsAgain() throws Exception {
        // child-zed was never delivered as a device, and the expected outcome is the
        // failed_to_load_app_usage message.
        TabbedDetailsActivity activity = open("child-zed");
        waitForAnswer(activity);
        assertEquals(activity.getString(R.string.failed_to_load_app_usage), text(activity, R.id.txt_status));

        setOnline(false);
        activity = open("child-ann");
        // Checked right after open with no wait, so the offline message does not depend on any
        // request finishing.
        assertEquals(activity.getString(R.string.need_internet_connection), text(activity, R.id.txt_status));
        assertTrue(shown(find(activity, R.id.btn_refresh)));
        setOnline(true);
        // The network is restored before the click, so the reload can reach the data layout in the
        // same activity.
        click(activity, R.id.btn_refresh);
        final TabbedDetailsActivity refreshed = activity;
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(find(refreshed, R.id.layout_data));
            }
        });
    }

    @Test
    public void usageThatNeverComesTimesOut() {
        // An HttpClient whose execute does nothing, so no request ever gets an answer.
        ServiceLocator.registerInterface(HttpClient.class, new HttpClient() {
            @Override
            public void execute(Request request) {
            }
        });
        TabbedDetailsActivity activity = open("child-ann");
        assertEquals(activity.getString(R.string.loading), text(activity, R.id.txt_status));
        // Moves the main looper clock 31 seconds ahead, which the test expects to be past the
        // screen's wait for usage, turning loading into could_not_be_reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(activity.getString(R.string.could_not_be_reached), text(activity, R.id.txt_status));
    }
}
