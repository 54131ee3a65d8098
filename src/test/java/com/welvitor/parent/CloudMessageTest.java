/*
 * Feeds cloud messages of each type straight into CloudMessagingService's onMessageReceived and
 * onNewToken. It checks what follows: notifications that open a device's details, a cached device
 * status, log lines, and a token sent to the backend. Before each test the service is set up and
 * two devices, Ann and Milo, are delivered through the Callback, so events from those ids have
 * stored per-device settings. receive builds the message map, and deviceEvent builds the JSON that
 * the device_event type carries.
 */
package com.welvitor.parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dradaria.infra.callback.Callback;
import com.dradaria.infra.locator.ServiceLocator;
import com.dradaria.infra.util.NetworkUtils;
import com.google.firebase.messaging.RemoteMessage;
import com.welvitor.parent.api.RegisterApi;
import com.welvitor.parent.devicecache.DeviceStatusCache;
import com.welvitor.parent.event.SettingsListEvent;
import com.welvitor.parent.settings.DeviceSettingsStore;
import com.welvitor.parent.view.TabbedDetailsActivity;
import com.welvitor.shared.cloud.CloudMessagingService;
import com.welvitor.shared.events.DeviceSettings;
import com.welvitor.shared.model.DeviceIdentity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Each type of cloud message, through the component that the push host calls.
 */
public class CloudMessageTest extends AppTestBase {

    private CloudMessagingService service;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void listAnnAndMilo() {
        // A fresh service for each test, built through Robolectric so its lifecycle has run before
        // onMessageReceived is called.
        service = Robolectric.setupService(CloudMessagingService.class);
        DeviceIdentity ann = new DeviceIdentity();
        ann.deviceId = "child-ann";
        ann.deviceName = "Ann's phone";
        DeviceIdentity milo = new DeviceIdentity();
        milo.deviceId = "child-milo";
        milo.deviceName = "Milo's handset";
        // Delivering both identities gives each device stored settings, which the switch-off check
        // in the first test reads and changes.
        ServiceLocator.get(Callback.class).onCancel(new SettingsListEvent(Arrays.asList(ann, milo)));
    }

    /**
     * The message carries exactly two data keys: "type" selects the handler and "data" is its
     * payload.
     */
    private void receive(String type, String data) {
        Map<String, String> message = new HashMap<>();
        message.put("type", type);
        message.put("data", data);
        service.onMessageReceived(new RemoteMessage(message));
    }

    /**
     * The report goes in as a JSON string value, not a nested object. Gson's toJson quotes and
     * escapes it, so "{\"level\":0.1}" arrives as a string inside the outer object.
     */
    private static String deviceEvent(String deviceId, String deviceName, int eventId, String report) {
        return "{\"device_id\":\"" + deviceId + "\",\"device_name\":\"" + deviceName + "\",\"event_id\":" + eventId
                + ",\"report\":" + new com.google.gson.Gson().toJson(report) + "}";
    }

    private List<Notification> notifications() {
        // Reads what the shadow NotificationManager of the application context has recorded so
        // far.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void aDeviceEventNotifiesAndOpensItsDeviceUnlessItsKindIsSwitchedOff() {
        receive("device_event", deviceEvent("child-ann", "Ann's phone", 1001,
                "{\"timestamp\":1,\"contact\":\"+15550100\",\"number\":\"+15550100\"}"));
        receive("device_event", deviceEvent("child-milo", "Milo's handset", 1100, "{\"timestamp\":2,\"level\":0.1}"));
        assertEquals(2, notifications().size());
        // Keyed by title because the two notifications carry different device names, so the order
        // in which they were posted is not relied on.
        Map<String, Notification> byTitle = new HashMap<>();
        for (Notification notification : notifications()) {
            byTitle.put(notification.extras.getString(Notification.EXTRA_TITLE), notification);
        }
        Notification ann = byTitle.get("Event from \"Ann's phone\"");
        assertEquals("Missed call from +15550100", ann.extras.getString(Notification.EXTRA_TEXT));
        // The notification's content PendingIntent is unwrapped through its shadow to the Intent
        // it would start.
        Intent opensAnn = shadowOf(ann.contentIntent).getSavedIntent();
        assertEquals(TabbedDetailsActivity.class.getName(), opensAnn.getComponent().getClassName());
        assertEquals("child-ann", opensAnn.getStringExtra("device_id"));
        Notification milo = byTitle.get("Event from \"Milo's handset\"");
        assertEquals("child-milo", shadowOf(milo.contentIntent).getSavedIntent().getStringExtra("device_id"));

        DeviceSettingsStore store = ServiceLocator.get(DeviceSettingsStore.class);
        DeviceSettings settings = store.getDeviceSettings("child-ann");
        settings.lowBattery = false;
        // With lowBattery saved as off for child-ann, the next battery report from that device
        // must not notify.
        store.saveDeviceSettings(settings);
        receive("device_event", deviceEvent("child-ann", "Ann's phone", 1100, "{\"timestamp\":2,\"level\":0.1}"));
        // Still two: the third event is the same kind that notified for Milo, but it is dropped
        // for Ann.
        assertEquals(2, notifications().size());
    }

    @Test
    public void aDeviceStatusIsCachedUnderTheDeviceId() {
        assertNull(ServiceLocator.get(DeviceStatusCache.class).getDeviceStatus("child-ann"));
        // Cached under device_info.device_id, so the lookup by child-ann finds the device name.
        receive("device_status", "{\"device_info\":{\"device_id\":\"child-ann\",\"device_name\":\"Ann's phone\"}}");
        assertEquals("Ann's phone",
                ServiceLocator.get(DeviceStatusCache.class).getDeviceStatus("child-ann").deviceInfo.deviceName);
    }

    @Test
    public void anEchoIsLoggedAndAnUnknownTypeReported() {
        receive("echo", "hello");
        receive("dance", "{}");
        // The echo payload is logged under tag SayCommand, and the unknown type "dance" does not
        // throw but logs under CloudMessageListener.
        assertEquals("Echo: hello", ShadowLog.getLogsForTag("SayCommand").get(0).msg);
        assertTrue(ShadowLog.getLogsForTag("CloudMessageListener").get(0).msg.startsWith("Failed to recognize"));
    }

    @Test
    public void aNewTokenReachesTheBackend() throws Exception {
        // Signs in with cloud token cloud-1. The first wait makes sure the account records this
        // device's id before the new token is sent, so the two requests can't reach the backend
        // out of order.
        new RegisterApi().signIn(context, "parent@mail.example", "secret-1", "cloud-1");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return NetworkUtils.getDeviceId(context).equals(backend.findAccount("token", TOKEN).get("device_id").getAsString());
            }
        });
        // The new token must replace cloud-1 as the account's cloud_token.
        service.onNewToken("cloud-2");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "cloud-2".equals(backend.findAccount("token", TOKEN).get("cloud_token").getAsString());
            }
        });
    }
}
