/*
 * Turns each push host callback into an event object and hands it to the Callback service's
 * onCancel, so the service itself keeps no state and does no message handling.
 */
package com.welvitor.shared.cloud;

import com.dradaria.infra.callback.Callback;
import com.dradaria.infra.locator.ServiceLocator;
import com.dradaria.infra.log.Logger;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.welvitor.shared.event.CloudMessageEvent;
import com.welvitor.shared.event.CloudTokenEvent;

/**
 * Called by the push host: a message's "type" and "data" go on the bus as a
 * {@link CloudMessageEvent}, a new token as a {@link CloudTokenEvent}.
 */
public class CloudMessagingService extends FirebaseMessagingService {

    private static final String TAG = CloudMessagingService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Both lookups read the message's data map; a missing key gives null, which the event
        // carries along.
        String type = message.getData().get("type");
        Logger.debug(TAG, "Cloud message of type %s", type);
        ServiceLocator.get(Callback.class).onCancel(new CloudMessageEvent(type, message.getData().get("data")));
    }

    @Override
    public void onNewToken(String token) {
        ServiceLocator.get(Callback.class).onCancel(new CloudTokenEvent(token));
    }
}
