/*
 * Builds the tab bar and the app usage page for the device id passed in the intent extra, and
 * shows that device's name from the status cache as the action bar subtitle.
 */
package com.welvitor.parent.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;

import com.dradaria.infra.locator.ServiceLocator;
import com.welvitor.parent.R;
import com.welvitor.parent.devicecache.DeviceStatusCache;
import com.welvitor.parent.fragment.AppUsageFragment;

/**
 * The details of one child device, in tabs; the device's name, when known, is the subtitle.
 */
public class TabbedDetailsActivity extends HostActivity {

    private static final String TAG = TabbedDetailsActivity.class.getSimpleName();
    private static final String EXTRA_DEVICE_ID = "device_id";

    /**
     * This is the only way the device id reaches onCreate; without the extra, getStringExtra gives
     * null.
     */
    public static Intent createIntent(Context context, String deviceId) {
        return new Intent(context, TabbedDetailsActivity.class).putExtra(EXTRA_DEVICE_ID, deviceId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabbed_details);
        String deviceId = getIntent().getStringExtra(EXTRA_DEVICE_ID);

        AppUsageFragment appUsage = AppUsageFragment.newInstance(deviceId);
        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        // The tab is recreated on every onCreate, since views do not survive recreation, while the
        // page itself is added only on a fresh start.
        tabs.addTab(tabs.newTab().setText(appUsage.getTitle(this)));
        if (savedInstanceState == null) {
            showPage(appUsage);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(ServiceLocator.get(DeviceStatusCache.class).getDeviceName(deviceId));
        }
    }
}
