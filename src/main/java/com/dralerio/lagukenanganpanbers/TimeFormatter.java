/*
 * Integer division drops the milliseconds, and the hour is shown only when it is nonzero.
 */
package com.dralerio.lagukenanganpanbers;

import java.util.Locale;

/**
 * Formats a playback time: "m:ss", or "h:mm:ss" from an hour on.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    static String format(int milliseconds) {
        // Example: 3,725,000 ms is 3725 s, which gives 1 h, 2 min and 5 s and formats as
        // "1:02:05"; 65,000 ms gives "1:05".
        int totalSeconds = milliseconds / 1000;
        int hours = totalSeconds / 3600;
        int minutes = totalSeconds / 60 % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
