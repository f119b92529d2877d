/*
 * Turns a playback position or duration in milliseconds into clock-style text with Locale.US
 * digits.
 */
package com.torlavel.dennycaknan;

import java.util.Locale;

/** Formats a time in milliseconds as m:ss, or h:mm:ss from one hour on. */
public class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int ms) {
        // Negative input counts as 0, and integer division drops any part of a second: 999 gives
        // "0:00".
        int totalSeconds = Math.max(ms, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        // 3,725,000 ms is 3725 s, so hours 1, minutes 2, seconds 5, giving "1:02:05". 65,000 ms
        // gives "1:05". The % 60 on minutes only matters in the hour form.
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
