/*
 * Keeps a static map from class to instance, shared by the whole process and guarded by the class
 * lock that the synchronized static methods take.
 */
package com.dradaria.infra.locator;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the app's services, one instance per type. The application context is itself registered
 * under {@link Context}, so that code without a context of its own can reach it.
 */
public class ServiceLocator {

    private static final String TAG = ServiceLocator.class.getSimpleName();

    private static final Map<Class<?>, Object> services = new HashMap<>();

    private ServiceLocator() {
    }

    /**
     * Registers a service under its own class, replacing any earlier one of that class.
     */
    public static synchronized void register(Object service) {
        // Keyed by the exact runtime class, so get with a superclass or interface finds nothing.
        // Code that looks a service up by Callback.class needs registerInterface.
        services.put(service.getClass(), service);
    }

    /**
     * Registers a service under an interface or base type that callers look it up by.
     */
    public static synchronized <T> void registerInterface(Class<T> type, T service) {
        services.put(type, service);
    }

    /**
     * Returns the service registered under the type, or null when none is.
     */
    public static synchronized <T> T get(Class<T> type) {
        // The cast cannot fail for values stored by the two register methods, since each value is
        // stored under a type it belongs to.
        return type.cast(services.get(type));
    }

    public static Context getContext() {
        return get(Context.class);
    }

    /**
     * Needs a Context registered first; with none, getContext returns null and this call fails.
     */
    public static String getString(int resId) {
        return getContext().getString(resId);
    }
}
