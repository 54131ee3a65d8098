/*
 * Checks the event rules: which call, battery and image events pass shouldReportByRules for a
 * FilterSettings and shouldReportByPolicy for a DeviceSettings. It also checks the text each event
 * gives from describe, the defaults created for each delivered device, and how EventAdapter
 * filters its list by the stored filter. filter and policy build both settings types from one
 * array of five switches, so a case can be checked against both with the same flags. call builds a
 * call event whose started and ended times are 65 seconds apart.
 */
package com.welvitor.parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import com.dradaria.infra.callback.Callback;
import com.dradaria.infra.locator.ServiceLocator;
import com.welvitor.parent.adapter.EventAdapter;
import com.welvitor.parent.adapter.EventItem;
import com.welvitor.parent.event.SettingsListEvent;
import com.welvitor.parent.settings.DeviceSettingsStore;
import com.welvitor.parent.settings.FilterSettingsStore;
import com.welvitor.parent.settings.ObserverSettings;
import com.welvitor.shared.events.DeviceSettings;
import com.welvitor.shared.events.EventFactory;
import com.welvitor.shared.events.FilterSettings;
import com.welvitor.shared.events.ReportEvent;
import com.welvitor.shared.model.DeviceIdentity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Which device events are reported and listed, their texts, and the per-device settings.
 */
public class EventRulesTest extends AppTestBase {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Switches on, in order: contact, non-contact, unknown calls, low battery, suspicious images. */
    private static FilterSettings filter(boolean... on) {
        FilterSettings settings = new FilterSettings();
        // The array needs at least five entries; fewer throws ArrayIndexOutOfBoundsException.
        settings.contactCalls = on[0];
        settings.nonContactCalls = on[1];
        settings.unknownCalls = on[2];
        settings.lowBattery = on[3];
        settings.suspiciousImages = on[4];
        return settings;
    }

    private static DeviceSettings policy(boolean... on) {
        // Reuses filter so both settings types get the switches in the same order.
        FilterSettings flags = filter(on);
        DeviceSettings settings = new DeviceSettings();
        settings.contactCalls = flags.contactCalls;
        settings.nonContactCalls = flags.nonContactCalls;
        settings.unknownCalls = flags.unknownCalls;
        settings.lowBattery = flags.lowBattery;
        settings.suspiciousImages = flags.suspiciousImages;
        return settings;
    }

    private static ReportEvent call(int type, String contact, String number) {
        // started 1000 and ended 66000 give a 65000 ms call, which describe turns into "1m 5s".
        return EventFactory.parse(type, "{\"timestamp\":5,\"contact\":\"" + contact + "\",\"number\":\"" + number
                + "\",\"started\":1000,\"ended\":66000,\"incoming\":true}");
    }

    @Test
    public void callsAreReportedByWhoCalled() {
        // Each row is a contact name and a number, and kindOfCaller gives the switch that should
        // report it. A name counts as a contact (0); an empty name, or one equal to the number, is
        // a non-contact (1); an empty number is unknown (2).
        String[][] callers = {{"Mom", "+1"}, {"", "+1"}, {"+1", "+1"}, {"unknown", ""}};
        int[] kindOfCaller = {0, 1, 1, 2};
        for (int type : new int[]{1001, 1004}) {
            for (int i = 0; i < callers.length; i++) {
                ReportEvent event = call(type, callers[i][0], callers[i][1]);
                // Only one of the three call switches is on in each pass, with battery and images
                // always on, so the result is true exactly when that switch matches the caller's
                // kind. For {"", "+1"}, only flag 1 (on = {false, true, false, true, true})
                // reports.
                for (int flag = 0; flag < 3; flag++) {
                    boolean[] on = {flag == 0, flag == 1, flag == 2, true, true};
                    boolean expected = flag == kindOfCaller[i];
                    assertEquals(type + " " + i + " " + flag, expected, event.shouldReportByRules(filter(on)));
                    // The policy is checked for type 1004 only; for 1001 the policy reports even
                    // with every switch off, as the check after the loops asserts.
                    if (type == 1004) {
                        assertEquals(expected, event.shouldReportByPolicy(policy(on)));
                    }
                }
            }
        }
        assertTrue(call(1001, "Mom", "+1").shouldReportByPolicy(policy(false, false, false, false, false)));
        // Types 1000, 1002 and 1003 are reported neither by rules nor by policy, even with every
        // switch on.
        for (int type : new int[]{1000, 1002, 1003}) {
            assertFalse(call(type, "Mom", "+1").shouldReportByRules(filter(true, true, true, true, true)));
            assertFalse(call(type, "", "+1").shouldReportByPolicy(policy(true, true, true, true, true)));
        }
    }

    @Test
    public void batteryAndImageEventsFollowTheirOwnSwitch() {
        // A level of 0.159 also serves the text check below, where it shows as 15%, so the
        // fraction is cut rather than rounded.
        ReportEvent battery = EventFactory.parse(1100, "{\"level\":0.159}");
        ReportEvent image = EventFactory.parse(1300, "{}");
        assertTrue(battery.shouldReportByRules(filter(false, false, false, true, false)));
        assertFalse(battery.shouldReportByPolicy(policy(true, true, true, false, true)));
        assertTrue(image.shouldReportByPolicy(policy(false, false, false, false, true)));
        assertFalse(image.shouldReportByRules(filter(true, true, true, true, false)));
        // parse returns null both for a type it does not know and for data that is not JSON.
        assertNull(EventFactory.parse(999, "{}"));
        assertNull(EventFactory.parse(1001, "not json"));
    }

    @Test
    public void eachEventDescribesItself() {
        String[] texts = {"Incoming call from Mom", "Missed call from Mom", "Call started with Mom",
                "Outgoing call to Mom", "Call from Mom ended after 1m 5s"};
        int[] types = {1000, 1001, 1002, 1003, 1004};
        for (int i = 0; i < types.length; i++) {
            // The same call data gives a different sentence for each type, and only 1004 adds its
            // duration.
            assertEquals(texts[i], call(types[i], "Mom", "+1").describe(context));
        }
        // 0 to 3600000 ms is one hour, and the hours part shows with zero minutes and seconds.
        assertEquals("Call to Mom ended after 1h 0m 0s", EventFactory.parse(1004,
                "{\"contact\":\"Mom\",\"started\":0,\"ended\":3600000,\"incoming\":false}").describe(context));
        assertEquals("Battery low: 15%", EventFactory.parse(1100, "{\"level\":0.159}").describe(context));
        assertEquals("Suspicious image detected", EventFactory.parse(1300, "{}").describe(context));
    }

    @Test
    public void eachListedDeviceGetsDefaultsOnceAndKeepsWhatIsSaved() {
        DeviceIdentity ann = new DeviceIdentity();
        ann.deviceId = "child-ann";
        DeviceIdentity ben = new DeviceIdentity();
        ben.deviceId = "child-ben";
        SettingsListEvent listed = new SettingsListEvent(Arrays.asList(ann, ben));
        // Delivering the two identities creates default settings for each of them in both stores.
        ServiceLocator.get(Callback.class).onCancel(listed);

        DeviceSettingsStore devices = ServiceLocator.get(DeviceSettingsStore.class);
        FilterSettingsStore filters = ServiceLocator.get(FilterSettingsStore.class);
        DeviceSettings policy = devices.getDeviceSettings("child-ann");
        FilterSettings filter = filters.getFilterSettings("child-ben");
        // The defaults have these switches on.
        assertTrue(policy.contactCalls && policy.unknownCalls && policy.lowBattery && filter.suspiciousImages);
        policy.lowBattery = false;
        devices.saveDeviceSettings(policy);
        filter.nonContactCalls = false;
        filters.saveFilterSettings(filter);

        // Delivering the same list again must neither reset what was saved nor add entries. Ann
        // keeps lowBattery off, Ben keeps nonContactCalls off, and each store still holds two
        // entries.
        ServiceLocator.get(Callback.class).onCancel(listed);
        assertFalse(devices.getDeviceSettings("child-ann").lowBattery);
        assertTrue(devices.getDeviceSettings("child-ben").lowBattery);
        assertFalse(filters.getFilterSettings("child-ben").nonContactCalls);
        assertEquals(2, ServiceLocator.get(ObserverSettings.class).deviceSettings.get().size());
        assertEquals(2, ServiceLocator.get(ObserverSettings.class).filterSettings.get().size());
        // A device that was never delivered has no settings and gives null.
        assertNull(devices.getDeviceSettings("child-zed"));
    }

    @Test
    public void theEventListLeavesOutWhatTheDeviceFilterSwitchesOff() throws Exception {
        // lowBattery is off for child-ann, so the battery event is to be left out.
        FilterSettings filter = filter(true, true, true, false, true);
        filter.deviceId = "child-ann";
        ServiceLocator.get(FilterSettingsStore.class).saveFilterSettings(filter);
        List<EventItem> events = new ArrayList<>();
        events.add(new EventItem("battery", EventFactory.parse(1100, "{\"level\":0.5}")));
        events.add(new EventItem("call", call(1001, "Mom", "+1")));
        final EventAdapter adapter = new EventAdapter(context, "child-ann", events);
        // Before filtering runs, the adapter shows every event it was given.
        assertEquals(2, adapter.getItemCount());

        // Android's Filter.filter works on a background thread and publishes its result later, so
        // the count is waited for rather than read at once.
        adapter.getFilter().filter(null);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adapter.getItemCount() == 1;
            }
        });
        EventAdapter.EventViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        // Binding position 0 after filtering must show the remaining call's text.
        adapter.onBindViewHolder(holder, 0);
        assertEquals("Missed call from Mom",
                ((android.widget.TextView) ((RecyclerView.ViewHolder) holder).itemView.findViewById(R.id.txt_title)).getText().toString());
    }
}
