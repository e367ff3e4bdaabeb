package com.dalvitix.dev3.englishaudiobible;

import android.util.Log;

/**
 * Stand-in for the analytics service: events go to the log.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    public static void trackEvent(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + " / " + label);
    }

    public static void logEvent(String category, String action, String label) {
        trackEvent(category, action, label);
    }

    public static void logItem(String item) {
        Log.i(TAG, item);
    }
}
