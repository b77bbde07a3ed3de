/*
 * Turns a millisecond play position into a clock string for player displays.
 */
package com.garleno.skssf;

/**
 * Formats a play position in milliseconds as "m:ss", or "h:mm:ss" from an hour on.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        // Negative positions show as 0:00, and leftover milliseconds are cut, not rounded.
        long seconds = Math.max(0, millis) / 1000L;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        long secs = seconds % 60;
        // For example, 3725000 ms is 3725 s and gives 1:02:05, while 65000 ms gives 1:05.
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device's locale.
            return String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(java.util.Locale.US, "%d:%02d", minutes, secs);
    }
}
