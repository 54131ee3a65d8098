/*
 * Receives cloud message and token events through Guava @Subscribe methods. A message's type
 * string picks a CloudCommand in findHandler, which then runs with the stored Context and the raw
 * message data. Unknown types are only logged. A new token is passed on with this device's id
 * through ObserverTokenUpdate.
 */
package com.welvitor.parent.cloud;

import android.content.Context;

import com.google.common.eventbus.Subscribe;
import com.dradaria.infra.callback.Callback;
import com.dradaria.infra.locator.ServiceLocator;
import com.dradaria.infra.log.Logger;
import com.dradaria.infra.util.NetworkUtils;
import com.welvitor.parent.api.ObserverTokenUpdate;
import com.welvitor.shared.cloud.CloudCommand;
import com.welvitor.shared.cloud.SayCommand;
import com.welvitor.shared.event.CloudMessageEvent;
import com.welvitor.shared.event.CloudTokenEvent;

/**
 * Handles cloud messages.
 */
public class CloudMessageListener {

    private static final String TAG = CloudMessageListener.class.getSimpleName();

    private Context context;

    public CloudMessageListener(Context context) {
        this.context = context;
        // Context is assigned before the listener hands itself to the Callback service, so any
        // handler call arriving from that point on already sees it.
        ServiceLocator.get(Callback.class).onSuccess(this);
    }

    /**
     * Builds a fresh command per message, or returns null for an unknown type. A null type matches
     * nothing because each literal is the receiver of equals. "device_status_report" and
     * "device_status" both go to DeviceStatusHandler.
     */
    private CloudCommand findHandler(String eventType) {

        CloudCommand command = null;
        if ("echo".equals(eventType)) {
            command = new SayCommand();
        } else if ("device_status_report".equals(eventType)) {
            command = new DeviceStatusHandler();
        } else if ("device_status".equals(eventType)) {
            command = new DeviceStatusHandler();
        } else if ("device_event".equals(eventType)) {
            command = new DeviceEventHandler();
        }
        return command;
    }

    /**
     * Handle message.
     */
    @Subscribe
    public void handleCloudMessage(CloudMessageEvent messageEvent) {

        String eventType = messageEvent.getType();
        CloudCommand command = findHandler(eventType);
        if (command == null) {
            // The unmatched payload is logged, not the type string.
            Logger.error(TAG, "Failed to recognize cloud message: %s", messageEvent.getData());
        } else {
            command.execute(context, messageEvent.getData());
        }
    }

    /**
     * Handle new token.
     */
    @Subscribe
    public void handleNewCloudToken(CloudTokenEvent event) {

        ObserverTokenUpdate updater = new ObserverTokenUpdate();
        // The device id comes from ServiceLocator's context, not from the context stored in this
        // listener.
        updater.updateObserverToken(context, NetworkUtils.getDeviceId(ServiceLocator.getContext()), event.getToken());
    }
}
