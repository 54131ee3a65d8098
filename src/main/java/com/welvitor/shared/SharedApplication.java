/*
 * A subclass calls registerServices with its context during startup; from then on the services
 * below can be fetched through ServiceLocator. The analytics handler turns each event's name and
 * Bundle into one analytics log call.
 */
package com.welvitor.shared;

import android.app.Application;
import android.content.Context;

import com.dradaria.infra.callback.Callback;
import com.dradaria.infra.callback.EventBusCallback;
import com.dradaria.infra.http.HttpClient;
import com.dradaria.infra.http.SelfSignedSslFactory;
import com.dradaria.infra.locator.ServiceLocator;
import com.dradaria.infra.log.FileLogger;
import com.dradaria.infra.log.Logger;
import com.google.common.eventbus.Subscribe;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.welvitor.shared.event.AnalyticsEvent;

import java.io.File;

/**
 * Base application: registers the services every app of the family shares, and logs each
 * {@link AnalyticsEvent} posted on the bus to the analytics service.
 */
public abstract class SharedApplication extends Application {

    private static final String TAG = SharedApplication.class.getSimpleName();

    /**
     * Registers the context, the event bus behind {@link Callback}, the file log and the HTTP
     * client that trusts the app's private root certificate.
     */
    protected void registerServices(Context context) {
        ServiceLocator.registerInterface(Context.class, context);
        ServiceLocator.registerInterface(Callback.class, new EventBusCallback());
        // File logs go to a logs directory inside the app's private files directory.
        Logger.setFileLogger(new FileLogger(new File(context.getFilesDir(), "logs")));
        ServiceLocator.register(new HttpClient()
                .setSslSocketFactory(new SelfSignedSslFactory(context).getSocketFactory()));
        // Must stay after the Callback registration above, which this lookup depends on; the
        // application hands itself over as MainActivity does.
        ServiceLocator.get(Callback.class).onSuccess(this);
    }

    @Subscribe
    public void handleAnalyticsEvent(AnalyticsEvent event) {
        // The event's getMessage() text is the analytics event name, and its Bundle supplies the
        // parameters.
        FirebaseAnalytics.getInstance(this).logEvent(event.getMessage(), event.getParams());
    }
}
