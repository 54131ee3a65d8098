/*
 * Exercises the main screen's device list on Robolectric. The devices the backend returns are
 * merged with invites still pending on this phone, and the screen has messages for empty, refused,
 * offline and timed-out loads. The tests also cover opening and deleting rows and the feedback and
 * log-sending actions. launchList stores the pending invite names in ObserverSettings before
 * launch and waits until loading has ended either way; row and delete then act on adapter
 * positions, with pending invites first.
 */
package com.welvitor.parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dradaria.infra.http.HttpClient;
import com.dradaria.infra.http.Request;
import com.dradaria.infra.locator.ServiceLocator;
import com.welvitor.parent.settings.ObserverSettings;
import com.welvitor.parent.view.MainActivity;
import com.welvitor.parent.view.TabbedDetailsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

/**
 * The device list: loading, its messages, opening and deleting devices, feedback and logs.
 */
public class DeviceListTest extends AppTestBase {

    private static RecyclerView list(MainActivity activity) {
        return find(activity, R.id.recycler_view);
    }

    private static MainActivity launchList(String token, String... pending) throws Exception {
        // Written before launch because the list is built as the activity starts.
        ServiceLocator.get(ObserverSettings.class).pendingDevices.set(new HashSet<>(Arrays.asList(pending)));
        final MainActivity activity = launch(token);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Loading has ended once the status text has left the loading string or the list
                // itself is visible, so both success and failure stop the wait.
                return !text(activity, R.id.txt_status).equals(activity.getString(R.string.loading))
                        || shown(list(activity));
            }
        });
        return activity;
    }

    private static String row(MainActivity activity, int position) {
        RecyclerView.ViewHolder holder = list(activity).findViewHolderForAdapterPosition(position);
        // Reads only the title view; findViewHolderForAdapterPosition gives null for unbound
        // positions, so callers stay within the item count.
        return ((TextView) holder.itemView.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void theDevicesAndThePendingInvitesAreListed() throws Exception {
        MainActivity activity = launchList(TOKEN, "Cara's phone", "Ann's phone");
        // Two invites plus the listed devices give three rows, not four: Ann's phone shows once
        // although it is both pending and listed.
        assertEquals(3, list(activity).getAdapter().getItemCount());
        assertEquals("Cara's phone", row(activity, 0));
        assertEquals("Ben's tablet", row(activity, 1));
        assertEquals("Ann's phone", row(activity, 2));
        // The pending set shrinks to Cara's phone, so an invite whose name now appears among the
        // listed devices is dropped from storage.
        assertEquals(new HashSet<>(Arrays.asList("Cara's phone")),
                ServiceLocator.get(ObserverSettings.class).pendingDevices.get());
    }

    @Test
    public void anEmptyListAFailureAndNoNetworkEachShowTheirMessage() throws Exception {
        // "token-eve" gives an empty list and the no_monitored_devices message; below,
        // "token-unknown" shows the backend's own message text along with a refresh button.
        MainActivity activity = launchList("token-eve");
        assertEquals(activity.getString(R.string.no_monitored_devices), text(activity, R.id.txt_status));

        activity = launchList("token-unknown");
        assertEquals("Unknown token.", text(activity, R.id.txt_status));
        assertTrue(shown(find(activity, R.id.btn_refresh)));

        setOnline(false);
        activity = launchList(TOKEN);
        assertEquals(activity.getString(R.string.need_internet_connection), text(activity, R.id.txt_status));
        setOnline(true);
        // After going back online, the refresh click must load the two devices into the same
        // activity.
        click(activity, R.id.btn_refresh);
        final MainActivity refreshed = activity;
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list(refreshed).getAdapter().getItemCount() == 2;
            }
        });
    }

    @Test
    public void aListThatNeverComesTimesOut() {
        // A client that never calls back, leaving the request open.
        ServiceLocator.registerInterface(HttpClient.class, new HttpClient() {
            @Override
            public void execute(Request request) {
            }
        });
        MainActivity activity = launch(TOKEN);
        assertEquals(activity.getString(R.string.loading), text(activity, R.id.txt_status));
        // 31 seconds of main looper time is expected to be past the list's timeout, so loading
        // turns into could_not_load_devices.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(activity.getString(R.string.could_not_load_devices), text(activity, R.id.txt_status));
    }

    @Test
    public void aDeviceOpensAndAPendingOneOnlyExplains() throws Exception {
        MainActivity activity = launchList(TOKEN, "Cara's phone");
        // Position 2 is Ann's phone, a real device, so the click starts TabbedDetailsActivity with
        // device_id child-ann.
        list(activity).findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(TabbedDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("child-ann", opened.getStringExtra("device_id"));

        // Position 0 is the pending invite: it shows the pending_device_info toast and starts
        // nothing.
        list(activity).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(activity.getString(R.string.pending_device_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Clicks the row's delete button and confirms the AlertDialog with its positive button. It
     * then idles the main looper so the confirmation's handling has run before the caller checks
     * the list.
     */
    private static void delete(MainActivity activity, int position) {
        list(activity).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.btn_delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deletingADeviceUnregistersItAndDeletingAnInviteForgetsIt() throws Exception {
        MainActivity activity = launchList(TOKEN, "Cara's phone");
        // Deleting the device row removes it from the list at once, while the backend's subjects
        // drop to one only later, hence the wait.
        delete(activity, 2);
        assertEquals(2, list(activity).getAdapter().getItemCount());
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return backend.findAccount("token", TOKEN).getAsJsonArray("subjects").size() == 1;
            }
        });

        // Deleting the invite at position 0 only empties the locally stored pending set.
        delete(activity, 0);
        assertEquals(1, list(activity).getAdapter().getItemCount());
        assertTrue(ServiceLocator.get(ObserverSettings.class).pendingDevices.get().isEmpty());
    }

    @Test
    public void feedbackOpensAMailAndTheVersionSendsTheZippedLogs() throws Exception {
        MainActivity activity = launchList(TOKEN);
        click(activity, R.id.btn_feedback);
        // The started intent wraps the mail intent in EXTRA_INTENT, so the address is read from
        // the inner intent's mailto data.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@mail.example", mail.getData().getSchemeSpecificPart());
        // The menu item with the same id must open the same kind of mail intent.
        shadowOf(activity).clickMenuItem(R.id.btn_feedback);
        mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());

        click(activity, R.id.txt_version);
        // The version text starts an activity for result, sending the logs as a zip whose stream
        // Uri points to a file on disk.
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        Intent logs = sent.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        File zip = new File(((Uri) logs.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        try (ZipFile entries = new ZipFile(zip)) {
            // The first zip entry must be a .log file.
            assertTrue(entries.entries().nextElement().getName().endsWith(".log"));
        }
        // Reporting RESULT_OK for that request must delete the zip file.
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK, null);
        assertFalse(zip.exists());
    }
}
