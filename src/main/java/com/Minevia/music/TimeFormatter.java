/*
 * Turns a millisecond count into a clock-style string for display.
 */
package com.Minevia.music;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Formats a time in milliseconds as "m:ss", or as "h:mm:ss" from one hour on. A negative time
     * gives "0:00".
     */
    public static String formatMillis(int millis) {
        // Integer division truncates, so 59999 ms gives "0:59" and 3723000 ms gives "1:02:03";
        // Locale.US keeps ASCII digits whatever the device locale.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
