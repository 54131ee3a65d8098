/*
 * Crash reporter that also serves as an ErrorCallback. At construction it calls the inherited
 * start with a fixed report endpoint and a map holding the observer token.
 */
package com.welvitor.parent.reporting;

import android.content.Context;

import com.dradaria.infra.crash.CrashReporter;
import com.dradaria.infra.locator.ServiceLocator;
import com.welvitor.parent.settings.ObserverSettings;
import com.welvitor.shared.callback.ErrorCallback;

import java.util.HashMap;

public class ExceptionReporter extends CrashReporter implements ErrorCallback {

    public ExceptionReporter(Context context) {

        super(context);

        HashMap<String, Object> values = new HashMap<>();
        // The token is read once here, so a later token change does not reach the map.
        values.put("token", ServiceLocator.get(ObserverSettings.class).observerToken.get());

        start("https://reports.example/api/v3/exception.php", values);
    }
}
