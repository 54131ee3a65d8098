/*
 * Stand-in for the phone's SMS service, which Robolectric does not have: a Robolectric shadow of
 * SmsManager that sends SMS only when the device has the telephony messaging feature, and else
 * refuses as a phone without SMS does. What it sends is kept by ShadowSmsManager.
 * robolectric.properties sets it for every test, as SmsManager's one instance may be made in any.
 */
package telephony;

import android.content.pm.PackageManager;
import android.telephony.SmsManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A phone that sends SMS only when it has the telephony messaging feature.
 */
@Implements(SmsManager.class)
public class SmsDevice extends ShadowSmsManager {

    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        if (!RuntimeEnvironment.getApplication().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING)) {
            throw new UnsupportedOperationException("Sms is not supported");
        }
        // Always one part; Android's divideMessage splits text longer than one SMS into several.
        return new ArrayList<>(Collections.singletonList(text));
    }
}
