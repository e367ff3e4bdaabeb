/*
 * Static helpers that turn milliseconds, seconds and byte counts into the strings and ProgressBar
 * units that the player and download screens show. formatSeconds goes through format, and the byte
 * helpers put the platform's short file-size text into a format string the caller supplies.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats playback times.
 */
public class TimeFormatter {
    /** Formats a time in ms as m:ss, e.g. 61000 as "1:01"; the minutes grow past 59. */
    public static String format(int millis) {
        // Integer division drops the part below a second: 3723999 ms is 3723 s, shown as "62:03".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** Formats a time in seconds as format does, e.g. 61 as "1:01". */
    public static String formatSeconds(int seconds) {
        // seconds * 1000 must fit in an int, so seconds must stay at or below 2147483.
        return format(seconds * 1000);
    }

    /** The bytes done and the total, each as a short file size, put into format (two %s). */
    public static String formatProgress(Context context, long done, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, done), Formatter.formatShortFileSize(context, total));
    }

    /** The bytes done as a short file size, put into format (one %s). */
    public static String formatBytes(Context context, long done, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, done));
    }

    /** A byte count in the units of a download ProgressBar (KiB), so large files stay within an int. */
    public static int toProgressUnits(long bytes) {
        // Division truncates: 1536 bytes give 1, and 1023 bytes give 0.
        return (int) (bytes / 1024);
    }
}
