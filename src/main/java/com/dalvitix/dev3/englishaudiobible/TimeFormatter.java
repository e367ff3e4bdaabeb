package com.dalvitix.dev3.englishaudiobible;

import java.util.Locale;

/**
 * Formats playback times.
 */
public class TimeFormatter {
    /** Formats a time in ms as m:ss, e.g. 61000 as "1:01"; the minutes grow past 59. */
    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
