/*
 * Maps between the dashboard's two parallel string arrays. getId finds a class name's index in
 * activity_000_classes, and getLabel reads the title at that index in activity_000_titles, falling
 * back to the app name. handleOptionsItem always declines the item.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;

/**
 * Labels of the app and its screens, and the dashboard's own options.
 */
public class TrackLabels {
    /** The title of the screen at index in the dashboard's list, or the app's name. */
    public static String getLabel(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // This also covers getId's -1: any index outside the titles array, negative or too large,
        // gives the app name.
        return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
    }

    /**
     * The index in the dashboard's list of the screen with this class name (the package's name and
     * the entry), or -1 when the list has no such screen.
     */
    public static int getId(Context context, String className) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classes.length; i++) {
            // An entry counts only when the package name, a dot and the entry together equal
            // className exactly; the first match wins.
            if (className.equals(context.getPackageName() + "." + classes[i])) {
                return i;
            }
        }
        return -1;
    }

    /** dashboard_options_menu holds no item of its own, so every item goes on to the activity. */
    public static boolean handleOptionsItem(Activity activity, MenuItem item) {
        return false;
    }
}
