/*
 * Inflates each of three layouts at 200 by 200 pixels, hands its root fixed insets, draws it into
 * a blank bitmap and checks that the scrim colour covers only the top and bottom inset bands while
 * the middle stays transparent.
 */
package com.dalvitix.dev3.englishaudiobible;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The scrim of the dashboard's, the Audio screen's and the web screens' layouts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsTest {
    private static final int SCRIM = 0x44000000;

    @Test
    public void theScrimDrawsOverTheInsetsOnly() {
        // Left, top, right, bottom: a 20-pixel band at the top and a 30-pixel band at the bottom,
        // so rows 0 to 19 and 170 to 199 should be scrim.
        Rect insets = new Rect(0, 20, 0, 30);
        for (int layout : new int[] {R.layout.dashboard_main, R.layout.audio_main, R.layout.webview_main}) {
            View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(layout, null);
            root.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 200, 200);
            // Each root is cast to its own class to call fitSystemWindows; a root of any other
            // class ends in the last branch and fails with ClassCastException.
            if (root instanceof ScrimInsetsFrameLayout) {
                ((ScrimInsetsFrameLayout) root).fitSystemWindows(insets);
            } else if (root instanceof ScrimInsetsLinearLayout) {
                ((ScrimInsetsLinearLayout) root).fitSystemWindows(insets);
            } else {
                ((ScrimInsetsRelativeLayout) root).fitSystemWindows(insets);
            }
            Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String name = root.getClass().getSimpleName();
            // Row 10 lies in the top band and row 185 in the bottom one; (195, 100) lies between
            // them, where a new ARGB_8888 bitmap is still all zero.
            assertEquals(name + " top", SCRIM, bitmap.getPixel(100, 10));
            assertEquals(name + " bottom", SCRIM, bitmap.getPixel(100, 185));
            assertEquals(name + " inside", 0, bitmap.getPixel(195, 100));
        }
    }
}
