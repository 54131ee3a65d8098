/*
 * Holds one Guava EventBus per instance and maps the three Callback methods onto register,
 * unregister and post.
 */
package com.dradaria.infra.callback;

import com.google.common.eventbus.EventBus;

/**
 * The app's event bus behind {@link Callback}: onSuccess registers a subscriber, onFailure
 * unregisters it and onCancel posts an event to every subscriber of its type, on the posting
 * thread.
 */
public class EventBusCallback implements Callback {

    private static final String TAG = EventBusCallback.class.getSimpleName();

    /**
     * Guava also delivers an event to subscribers of its supertypes and interfaces. It catches
     * exceptions a subscriber throws, so they never reach the caller of onCancel.
     */
    private final EventBus eventBus = new EventBus();

    @Override
    public void onSuccess(Object subscriber) {
        eventBus.register(subscriber);
    }

    @Override
    public void onFailure(Object subscriber) {
        // Guava throws IllegalArgumentException when the subscriber was never registered.
        eventBus.unregister(subscriber);
    }

    @Override
    public void onCancel(Object event) {
        eventBus.post(event);
    }
}
