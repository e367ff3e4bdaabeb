package com.dalvitix.dev3.englishaudiobible;

/**
 * Formats playback times.
 */
public class TimeFormatter {
    /** m:ss */
    public static String format(int millis) { throw new UnsupportedOperationException("TODO"); }
}
