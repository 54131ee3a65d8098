/*
 * Gathers string resource ids behind one class, so the shared code names its texts through
 * AppResources.Strings.
 */
package com.welvitor.shared;

/**
 * The app's resources that the shared classes use.
 */
public class AppResources {

    /**
     * Private: the class only holds constants and is never instantiated.
     */
    private AppResources() {
    }

    /**
     * Texts of the reported device events.
     */
    public static class Strings {
        /**
         * Each field copies an R.string id, so its value follows the generated R class.
         */
        public static final int incoming_call_from = R.string.incoming_call_from;
        public static final int incoming_call_started_from = R.string.incoming_call_started_from;
        public static final int incoming_call_ended_from = R.string.incoming_call_ended_from;
        public static final int outgoing_call_ended_from = R.string.outgoing_call_ended_from;
        public static final int outgoing_call_to = R.string.outgoing_call_to;
        public static final int missed_call_from = R.string.missed_call_from;
        public static final int low_battery = R.string.low_battery;
        public static final int suspicious_image_detected = R.string.suspicious_image_detected;
    }
}
