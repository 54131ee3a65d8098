/*
 * Checks which first page MainActivity shows, using launch from AppTestBase: with no token the
 * first fragment is RegisterFragment and its register button exists; with TOKEN it is
 * DeviceListFragment, and the version text reads as expected.
 */
package com.welvitor.parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.welvitor.parent.fragment.DeviceListFragment;
import com.welvitor.parent.fragment.RegisterFragment;
import com.welvitor.parent.view.MainActivity;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void withoutTokenTheRegistrationPageShows() {
        MainActivity activity = launch(null);
        assertNotNull(activity.findViewById(R.id.btn_register));
        // get(0) is the first fragment the manager holds, the page chosen at start.
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof RegisterFragment);
    }

    @Test
    public void withTokenTheDeviceListShows() throws Exception {
        final MainActivity activity = launch(TOKEN);
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof DeviceListFragment);
        final TextView version = (TextView) activity.findViewById(R.id.txt_version);
        assertEquals("Version 1.4.8", version.getText().toString());
    }
}
