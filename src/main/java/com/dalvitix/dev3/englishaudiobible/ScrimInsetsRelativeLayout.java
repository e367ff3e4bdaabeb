/*
 * Relative layout that draws a scrim drawable over the system-window inset areas, above its
 * children. Its drawable is read from the ScrimInsetsFrameLayout styleable, shared with the other
 * two variants. fitSystemWindows stores the insets and enables drawing; draw then fills a band
 * along each edge. Attaching and detaching set and clear the view as the drawable's callback.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable  scrimDrawable;
    private Rect      insets;
    private Rect      scrimBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) { super(context, attrs); readAttributes(context, attrs, 0); }
    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); readAttributes(context, attrs, defStyle); }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (typedArray == null) { return; }
        scrimDrawable = typedArray.getDrawable(0);
        typedArray.recycle();
        // Nothing is drawn until insets arrive through fitSystemWindows.
        setWillNotDraw(true);
    }

    @Override protected boolean fitSystemWindows(Rect insets) {
        // Kept as a copy so later changes to the passed Rect do not move the bands.
        this.insets = new Rect(insets);
        // Drawing is enabled only if a drawable exists.
        setWillNotDraw(scrimDrawable == null);

        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so child views are not given them.
        return true;
    }

    @Override public void draw(Canvas canvas) {
        // Children are painted first, so the scrim sits over them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Offsetting by the scroll position pins the bands to the visible edges.
            canvas.translate(getScrollX(), getScrollY());
            // Top.
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Bottom.
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Left.
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Right.
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    /**
     * The view is the drawable's callback only while attached, so the drawable can request redraws
     * without holding a detached view.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); if (scrimDrawable != null) { scrimDrawable.setCallback(this); } }
    @Override protected void onDetachedFromWindow() { super.onDetachedFromWindow(); if (scrimDrawable != null) { scrimDrawable.setCallback(null); } }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) { this.insetsCallback = insetsCallback; }

    public static interface InsetsCallback {
    }
}
