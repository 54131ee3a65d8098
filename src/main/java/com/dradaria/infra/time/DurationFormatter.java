/*
 * Splits a millisecond count into whole hours, minutes and seconds, and prints only from the
 * largest non-zero unit down.
 */
package com.dradaria.infra.time;

/**
 * Formats a length of time for people.
 */
public class DurationFormatter {

    private static final String TAG = DurationFormatter.class.getSimpleName();

    private DurationFormatter() {
    }

    /**
     * Formats milliseconds as hours, minutes and seconds, leaving out leading zero units:
     * 3723000 gives "1h 2m 3s", 65000 gives "1m 5s", 999 gives "0s".
     */
    public static String formatDuration(long millis) {
        // Negative input counts as zero, and leftover milliseconds are dropped.
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            // Lower units still print when they are zero: 3600000 gives "1h 0m 0s".
            return String.format("%dh %dm %ds", hours, minutes, seconds);
        }
        if (minutes > 0) {
            return String.format("%dm %ds", minutes, seconds);
        }
        return String.format("%ds", seconds);
    }
}
