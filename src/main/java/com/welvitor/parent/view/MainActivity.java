/*
 * Chooses the first page from the stored observer token and lets the other pages switch between
 * login, adding a device and the device list; a device's details open as a separate activity. The
 * activity passes itself to the Callback service's onSuccess on create and to its onFailure on
 * destroy, around the @Subscribe token handler.
 */
package com.welvitor.parent.view;

import android.os.Bundle;

import com.dradaria.infra.callback.Callback;
import com.dradaria.infra.locator.ServiceLocator;
import com.google.common.eventbus.Subscribe;
import com.welvitor.parent.R;
import com.welvitor.parent.event.TokenEvent;
import com.welvitor.parent.fragment.AddDeviceFragment;
import com.welvitor.parent.fragment.DeviceListFragment;
import com.welvitor.parent.fragment.LoginFragment;
import com.welvitor.parent.fragment.RegisterFragment;
import com.welvitor.parent.settings.ObserverSettings;

/**
 * The launcher: the registration page while no observer token is stored, else the device list.
 * Once registering or signing in stores a token (TokenEvent), the device list replaces every page.
 */
public class MainActivity extends HostActivity {

    private static final String TAG = MainActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        ServiceLocator.get(Callback.class).onSuccess(this);

        // Only on a fresh start: after recreation the fragment manager restores the pages, and
        // adding one again would stack a duplicate.
        if (savedInstanceState == null) {
            if (ServiceLocator.get(ObserverSettings.class).observerToken.get() == null) {
                showPage(RegisterFragment.newInstance());
            } else {
                showPage(DeviceListFragment.newInstance());
            }
        }
    }

    @Override
    protected void onDestroy() {
        ServiceLocator.get(Callback.class).onFailure(this);
        super.onDestroy();
    }

    public void showLogin() {
        showPage(LoginFragment.newInstance());
    }

    public void showAddDevice() {
        showPage(AddDeviceFragment.newInstance());
    }

    /**
     * Opens the details of a child device.
     */
    public void selectDevice(String deviceId) {
        startActivity(TabbedDetailsActivity.createIntent(this, deviceId));
    }

    @Subscribe
    public void handleTokenStored(TokenEvent event) {
        // The handler may run on whichever thread posted the event, so the page change is posted
        // to the main thread.
        post(new Runnable() {
            @Override
            public void run() {
                showRootPage(DeviceListFragment.newInstance());
            }
        });
    }
}
