/*
 * Reads style ids and colours out of themes. getThemeResId finds the style that an attribute
 * points to, getThemedContext lays that style over a context, and the colour getters then read
 * attributes from the themed context. Each TypedArray is recycled right after its one read and is
 * not touched afterwards.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of the player controls, taken from the toolbar theme.
 */
public class ThemeUtils {
    /** The style a theme attribute names, or 0. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, resolveAttribute follows references down to a resource, so
        // resourceId is the style itself; an attribute the theme lacks gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with the style laid over its theme. */
    public static Context getThemedContext(Context context, int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /** The colour of controls that are off: the theme's secondary text colour, or color. */
    public static int getInactiveColor(Context themed, int color) {
        TypedArray values = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        // color is returned unchanged when the theme defines no secondary text colour.
        int inactive = values.getColor(0, color);
        values.recycle();
        return inactive;
    }

    /** The colour a theme attribute holds, or 0 (transparent) when it holds none. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }
}
