package com.cydevia.laguran;

import java.util.Locale;

/**
 * Formats playback times for the time labels.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats milliseconds as "m:ss", or "h:mm:ss" from one hour on: 0 gives "0:00", 65000 gives
     * "1:05", 3661000 gives "1:01:01".
     */
    public static String format(long millis) {
        // Integer division drops the rest, so 59999 gives "0:59". Hours have no cap: 90000000
        // gives "25:00:00".
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }
}
