// Stand-in for the Support Library's MenuItemCompat under its obfuscated name g: b starts the
// item's action view (the refresh spinner), a stops it.
package android.support.v4.view;

import android.view.MenuItem;

public class g {
    public static void b(MenuItem item) {
        item.expandActionView();
    }

    public static void a(MenuItem item) {
        item.collapseActionView();
    }
}
