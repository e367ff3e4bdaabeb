package com.dalvitix.dev3.englishaudiobible;

import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;

/**
 * Labels of the app and its screens, and the dashboard's own options.
 */
public class TrackLabels {
    /** The title of the screen at index in the dashboard's list, or the app's name. */
    public static String getLabel(Context context, int index) { throw new UnsupportedOperationException("TODO"); }

    /** dashboard_options_menu holds no item of its own, so every item goes on to the activity. */
    public static boolean handleOptionsItem(Activity activity, MenuItem item) {
        return false;
    }
}
