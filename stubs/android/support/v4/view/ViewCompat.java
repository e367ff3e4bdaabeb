// Stand-in for the Support Library's ViewCompat, handed on to View.
package android.support.v4.view;

import android.view.View;

public final class ViewCompat {
    /**
     * Needs API 16 here, while the library falls back on older releases.
     */
    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
