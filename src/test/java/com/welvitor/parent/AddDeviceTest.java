/*
 * Drives the add-device flow through the UI. The SMS permission is refused, then granted, and the
 * form checks name, phone and date of birth in that order. A send without telephony messaging
 * fails with a crash report, and the final send yields an SMS whose invite link carries the token
 * and name. The test then waits for the invite to reach the backend.
 */
package com.welvitor.parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.util.Base64;

import com.dradaria.infra.locator.ServiceLocator;
import com.google.gson.JsonObject;
import com.welvitor.parent.fragment.AddDeviceFragment;
import com.welvitor.parent.fragment.DeviceListFragment;
import com.welvitor.parent.settings.ObserverSettings;
import com.welvitor.parent.view.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.util.Calendar;
import java.util.concurrent.Callable;

public class AddDeviceTest extends AppTestBase {

    /**
     * Calls the activity's handler directly with request code 100, which HostActivity forwards to
     * the page on top, then idles so posted UI work such as toasts runs.
     */
    private static void permissionResult(MainActivity activity, int result) {
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.SEND_SMS}, new int[]{result});
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anInviteIsCheckedSentBySmsKeptAsPendingAndToldToTheBackend() throws Exception {
        final MainActivity activity = launch(TOKEN);
        click(activity, R.id.btn_add_device);
        assertTrue(top(activity) instanceof AddDeviceFragment);

        click(activity, R.id.btn_send_sms);
        // The first send asks for SEND_SMS with code 100, the code that permissionResult replays.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        permissionResult(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.sms_disabled), ShadowToast.getTextOfLatestToast());

        // The shadow grant makes the permission really held, matching the granted result sent
        // next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        permissionResult(activity, PackageManager.PERMISSION_GRANTED);
        // The granted result alone triggers validation, which stops at the first empty field, the
        // device name.
        assertEquals(activity.getString(R.string.device_name_is_required), text(activity, R.id.txt_error));
        type(activity, R.id.txt_device_name, "Marco’s phone");
        click(activity, R.id.btn_send_sms);
        assertEquals(activity.getString(R.string.phone_number_required), text(activity, R.id.txt_error));
        type(activity, R.id.txt_phone_number, "+15550100");
        click(activity, R.id.btn_send_sms);
        assertEquals(activity.getString(R.string.dob_required), text(activity, R.id.txt_error));

        // Focusing the date field, not clicking it, opens the picker dialog.
        find(activity, R.id.txt_child_dob).requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months start at zero, so MAY is shown as 05 in 2015/05/20.
        picker.updateDate(2015, Calendar.MAY, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2015/05/20", text(activity, R.id.txt_child_dob));
        click(activity, R.id.btn_send_sms);
        assertEquals(activity.getString(R.string.sms_failed), ShadowToast.getTextOfLatestToast());
        // Without the telephony messaging feature the send fails with a toast and leaves exactly
        // one .stacktrace file.
        assertEquals(1, stacktraces().length);

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        click(activity, R.id.btn_send_sms);
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("+15550100", sms.getDestinationAddress());
        // The text goes out as a multipart SMS, so the parts are joined back into one link.
        String link = String.join("", sms.getParts());
        String prefix = "http://market.android.com/details?id=com.welvitor.child&referrer=";
        assertTrue(link.startsWith(prefix));
        // The name's Base64 holds a '+', which reaches the child app only when the link escapes it.
        String referrer = new String(Base64.decode(URLDecoder.decode(link.substring(prefix.length()), "UTF-8"),
                Base64.DEFAULT), "UTF-8");
        // The decoded referrer must hold the token and the name next to each other as JSON fields.
        assertTrue(referrer.contains("\"token\":\"" + TOKEN + "\",\"name\":\"Marco’s phone\""));
        // A successful send keeps the name as pending and returns to the device list.
        assertTrue(ServiceLocator.get(ObserverSettings.class).pendingDevices.get().contains("Marco’s phone"));
        assertTrue(top(activity) instanceof DeviceListFragment);

        // The invite reaches the backend on the HTTP client's thread, so the test polls until it
        // arrives and the list is visible.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return backend.invites.size() == 1 && shown(find(activity, R.id.recycler_view));
            }
        });
        JsonObject invite = backend.invites.get(0);
        assertEquals("Marco’s phone", invite.get("name").getAsString());
        assertEquals("+15550100", invite.get("phone").getAsString());
        Calendar born = Calendar.getInstance();
        // The date of birth is sent as epoch milliseconds; only the year is checked.
        born.setTimeInMillis(invite.get("dob").getAsLong());
        assertEquals(2015, born.get(Calendar.YEAR));
        assertEquals(3, ((android.support.v7.widget.RecyclerView) find(activity, R.id.recycler_view)).getAdapter().getItemCount());
    }
}
