/*
 * Text view that always reports itself as focused and passes focus changes on only when focus is
 * gained, so a loss of focus never reaches TextView.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context, AttributeSet attributes, int flags) { super(context, attributes, flags); }
    public ScrollingTextView(Context context, AttributeSet attrs) { super(context, attrs); }
    public ScrollingTextView(Context context) { super(context); }
    @Override protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) { if (focused) { super.onFocusChanged(focused, direction, previouslyFocusedRect); } }
    @Override public void onWindowFocusChanged(boolean focused) { if (focused) { super.onWindowFocusChanged(focused); } }
    /**
     * TextView's marquee scrolling depends on focus, so reporting true lets a marquee line keep
     * scrolling without real focus.
     */
    @Override public boolean isFocused() { return true; }
}
