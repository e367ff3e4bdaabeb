/*
 * Groups the two interfaces for track context menus. ContextMenuListener declares no methods, and
 * ContextItemCallback receives the chosen MenuItem.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.view.MenuItem;

/**
 * The parts of a screen that a track's context menu reaches.
 */
public class ContextMenuHelper {
    /** Fills a track's context menu. */
    public interface ContextMenuListener {
    }

    /** Handles the chosen item of a track's context menu. */
    public interface ContextItemCallback {
        boolean onContextItemSelected(MenuItem item);
    }
}
