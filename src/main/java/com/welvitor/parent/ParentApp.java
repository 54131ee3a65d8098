/*
 * Sets up the parent application. On creation it adds its settings stores, cloud message listener
 * and device status cache to the shared ServiceLocator, installs an ExceptionReporter as the
 * ErrorCallback, logs startup, and passes an EventMarker to the registered Callback's onCancel.
 * shareApp lets the user send a store link to this package through a share chooser.
 */
package com.welvitor.parent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dradaria.infra.callback.Callback;
import com.dradaria.infra.locator.ServiceLocator;
import com.dradaria.infra.log.Logger;
import com.welvitor.parent.cloud.CloudMessageListener;
import com.welvitor.parent.devicecache.DeviceStatusCache;
import com.welvitor.parent.reporting.ExceptionReporter;
import com.welvitor.parent.settings.DeviceSettingsStore;
import com.welvitor.parent.settings.FilterSettingsStore;
import com.welvitor.parent.settings.ObserverSettings;
import com.welvitor.shared.SharedApplication;
import com.welvitor.shared.callback.ErrorCallback;
import com.welvitor.shared.event.EventMarker;

/**
 * Application entry point.
 */
public class ParentApp extends SharedApplication {

    private static final String logTag = ParentApp.class.getSimpleName();

    public ParentApp() {
    }

    public void shareApp(Activity activity) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // The share text is the share_body string followed directly by the store details address
        // built from this app's package name; no separator is added between them.
        String url = getString(R.string.share_body)
                + "https://play.google.com/store/apps/details?id=" + getPackageName();
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        // Wrapping the intent in a chooser makes the system show the app picker each time rather
        // than reusing a default target.
        activity.startActivity(Intent.createChooser(sendIntent, "Share via"));
    }

    @Override
    protected void registerServices(Context context) {
        // The base class registrations run first, then this app's own services are added to the
        // locator.
        super.registerServices(context);

        ServiceLocator.register(new ObserverSettings(context));
        ServiceLocator.register(new CloudMessageListener(context));

        ServiceLocator.register(new DeviceSettingsStore());
        ServiceLocator.register(new FilterSettingsStore());
        ServiceLocator.register(new DeviceStatusCache());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registration runs after super.onCreate, so the base setup is in place, and before the
        // ErrorCallback install and the Callback lookup below.
        registerServices(this);

        ServiceLocator.registerInterface(ErrorCallback.class, new ExceptionReporter(this));

        Logger.debug(logTag, "Started application: %s", "1.4.8");

        ServiceLocator.get(Callback.class).onCancel(new EventMarker());
    }
}
