/*
 * Walks through the registration page of MainActivity, starting with no stored token. It covers
 * registering, the backend refusing an email, the order in which form fields are checked, signing
 * in from LoginFragment and requesting a password reset from ForgotPasswordFragment. Success shows
 * as a DeviceListFragment on top and a token in ObserverSettings that matches the backend's
 * account; failure shows as text in txt_error. errorShown and deviceListShown are conditions
 * handed to waitUntil because backend answers arrive asynchronously.
 */
package com.welvitor.parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;

import com.dradaria.infra.locator.ServiceLocator;
import com.welvitor.parent.fragment.DeviceListFragment;
import com.welvitor.parent.fragment.ForgotPasswordFragment;
import com.welvitor.parent.fragment.LoginFragment;
import com.welvitor.parent.settings.ObserverSettings;
import com.welvitor.parent.view.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/**
 * Registering, signing in and resetting the password, from the registration page.
 */
public class RegisterTest extends AppTestBase {

    /**
     * Fills all four registration fields, always with the name Kim Doe, so only the email and
     * password vary between tests.
     */
    private static void fill(MainActivity activity, String email, String password) {
        type(activity, R.id.txt_first_name, "Kim");
        type(activity, R.id.txt_last_name, "Doe");
        type(activity, R.id.txt_email, email);
        type(activity, R.id.txt_password, password);
    }

    private static Callable<Boolean> errorShown(final MainActivity activity) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(find(activity, R.id.txt_error));
            }
        };
    }

    private static Callable<Boolean> deviceListShown(final MainActivity activity) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return top(activity) instanceof DeviceListFragment;
            }
        };
    }

    @Test
    public void registeringStoresTheTokenAndShowsTheDeviceList() throws Exception {
        MainActivity activity = launch(null);
        fill(activity, "kim@mail.example", "pass-1");
        click(activity, R.id.btn_register);

        waitUntil(deviceListShown(activity));
        // The stored observer token must be the one the backend holds for the new email.
        String token = ServiceLocator.get(ObserverSettings.class).observerToken.get();
        assertEquals(token, backend.findAccount("email", "kim@mail.example").get("token").getAsString());
    }

    @Test
    public void aRefusedRegistrationShowsTheBackendMessage() throws Exception {
        MainActivity activity = launch(null);
        fill(activity, "parent@mail.example", "pass-1");
        click(activity, R.id.btn_register);

        waitUntil(errorShown(activity));
        assertEquals("This email is already registered.", text(activity, R.id.txt_error));
        // The register button stays visible so the form can be sent again.
        assertTrue(shown(find(activity, R.id.btn_register)));
        assertEquals(null, ServiceLocator.get(ObserverSettings.class).observerToken.get());
    }

    @Test
    public void theFormIsCheckedInOrderBeforeAnythingIsSent() {
        MainActivity activity = launch(null);
        // Offline, the network error is shown before any field is checked.
        setOnline(false);
        click(activity, R.id.btn_register);
        assertEquals(activity.getString(R.string.need_internet_connection), text(activity, R.id.txt_error));
        setOnline(true);

        // Each row pairs the field to fill after a click with the error that click must show. The
        // row with 0 has no field of its own and stands for the format check after an invalid
        // address.
        int[][] steps = {
                {R.id.txt_first_name, R.string.fn_is_required},
                {R.id.txt_last_name, R.string.ln_is_required},
                {R.id.txt_email, R.string.email_is_required},
                {0, R.string.email_is_invalid},
                {R.id.txt_password, R.string.password_is_required},
        };
        // Starts from an empty email so the email_is_required step comes before the format check.
        type(activity, R.id.txt_email, "");
        for (int[] step : steps) {
            click(activity, R.id.btn_register);
            assertEquals(activity.getString(step[1]), text(activity, R.id.txt_error));
            // The email row types an invalid address so the next click reports email_is_invalid.
            // The 0 row then types a valid address, and the other rows type "x" into their own
            // field.
            if (step[0] == R.id.txt_email) {
                type(activity, R.id.txt_email, "not an email");
            } else if (step[0] != 0) {
                type(activity, step[0], "x");
            } else {
                type(activity, R.id.txt_email, "x@mail.example");
            }
        }
        // The loop ends after filling the password without clicking again, so nothing was sent and
        // no account exists for the address.
        assertTrue(shown(find(activity, R.id.btn_register)));
        assertTrue(backend.findAccount("email", "x@mail.example") == null);
    }

    @Test
    public void signingInShowsTheDeviceListAndAWrongPasswordIsRefused() throws Exception {
        MainActivity activity = launch(null);
        click(activity, R.id.btn_have_account);
        // btn_have_account switches the page to LoginFragment.
        assertTrue(top(activity) instanceof LoginFragment);

        type(activity, R.id.txt_email, "parent@mail.example");
        type(activity, R.id.txt_password, "wrong");
        click(activity, R.id.btn_sign_in);
        waitUntil(errorShown(activity));
        // A wrong password gives the backend's message in txt_error, and the same form is then
        // reused with the right one.
        assertEquals("Wrong email or password.", text(activity, R.id.txt_error));

        type(activity, R.id.txt_password, "secret-1");
        click(activity, R.id.btn_sign_in);
        waitUntil(deviceListShown(activity));
        assertEquals(TOKEN, ServiceLocator.get(ObserverSettings.class).observerToken.get());
        // Only one fragment remains, so the device list replaced the sign-in page rather than
        // being stacked on it.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void aPasswordResetIsSentForAKnownEmailOnly() throws Exception {
        MainActivity activity = launch(null);
        click(activity, R.id.btn_have_account);
        click(activity, R.id.btn_forgot_password);
        assertTrue(top(activity) instanceof ForgotPasswordFragment);

        click(activity, R.id.btn_reset_password);
        // An empty email is reported on the TextInputLayout, not in txt_error.
        assertEquals(activity.getString(R.string.email_is_required),
                ((TextInputLayout) find(activity, R.id.txt_email_layout)).getError());

        type(activity, R.id.txt_email, "nobody@mail.example");
        click(activity, R.id.btn_reset_password);
        waitUntil(errorShown(activity));
        // An unknown address gives reset_error and, as checked below, is never recorded as a
        // reset.
        assertEquals(activity.getString(R.string.reset_error), text(activity, R.id.txt_error));

        type(activity, R.id.txt_email, "parent@mail.example");
        click(activity, R.id.btn_reset_password);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        Dialog sent = ShadowDialog.getLatestDialog();
        assertTrue(sent.isShowing());
        // The backend records the known address as its first reset.
        assertEquals("parent@mail.example", backend.passwordResets.get(0));
        assertFalse(backend.passwordResets.contains("nobody@mail.example"));

        ((AlertDialog) sent).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        // Idling lets the dialog's click handling run before checking that the dialog closed and
        // LoginFragment is back on top.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sent.isShowing());
        assertTrue(top(activity) instanceof LoginFragment);
    }
}
