/*
 * Writes each analytics call to the Android log under the tag "Analytics". init keeps no state, so
 * the other methods need no setup first.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service: events go to the log.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    public static void trackEvent(String category, String action, String label) {
        // String concatenation turns a null argument into the text "null". A call with a null
        // label, such as the refresh event in Audio113409, is therefore logged rather than
        // rejected.
        Log.i(TAG, category + " / " + action + " / " + label);
    }

    public static void logItem(String item) {
        Log.i(TAG, item);
    }

    public static void init(Context context) {
    }

    public static void startScreen(Activity activity, String screen) {
        Log.i(TAG, "start " + screen);
    }

    public static void stopScreen(Activity activity) {
        Log.i(TAG, "stop " + activity.getClass().getSimpleName());
    }
}
