package com.dalvitix.dev3.englishaudiobible;

import android.content.Context;

/**
 * Colours of the player controls, taken from the toolbar theme.
 */
public class ThemeUtils {
    /** The style a theme attribute names, or 0. */
    public static int getThemeResId(Context context, int attr) { throw new UnsupportedOperationException("TODO"); }
    public static Context getThemedContext(Context context, int styleResId) { throw new UnsupportedOperationException("TODO"); }
    public static int getTextColor(Context themed) { throw new UnsupportedOperationException("TODO"); }
    /** The colour of controls that are off. */
    public static int getInactiveColor(Context themed, int color) { throw new UnsupportedOperationException("TODO"); }
    public static int getAttrColor(Context context, int attr) { throw new UnsupportedOperationException("TODO"); }
}
