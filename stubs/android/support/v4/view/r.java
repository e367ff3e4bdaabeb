// Stand-in for the Support Library's (obfuscated) ViewCompat.
package android.support.v4.view;

import android.view.View;

public final class r {
    /** postInvalidateOnAnimation */
    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
