package com.dalvitix.dev3.englishaudiobible;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Labels of the app and its screens, and the dashboard's own options.
 */
public class TrackLabels {
    /** dashboard_options_menu holds no item of its own, so every item goes on to the activity. */
    public static boolean handleOptionsItem(Activity activity, MenuItem item) {
        return false;
    }
}
