/*
 * RecyclerView that swaps its adapter to null when it is detached from the window, with existing
 * views removed and recycled, so the detached list no longer keeps the adapter or its item views.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

   public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }

   public DetachingRecyclerView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public DetachingRecyclerView(Context context) {
      super(context);
   }

   protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      this.swapAdapter(null, true);
   }
}
