// Stand-in for the Support Library's MenuItemCompat, handed on to MenuItem: the app expands an
// item's action view (the refresh spinner) and collapses it again.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }
}
