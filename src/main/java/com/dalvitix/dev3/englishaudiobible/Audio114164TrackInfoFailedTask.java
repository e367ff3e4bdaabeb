/*
 * Runnable that ends a failed track-info request on Audio114164: it closes dialog 3 and reports
 * the failure in a toast instead of opening a dialog.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio114164TrackInfoFailedTask implements Runnable {
   final Audio114164 activity;

   Audio114164TrackInfoFailedTask(Audio114164 activity) {
      this.activity = activity;
   }

   /**
    * Closes dialog 3 and shows an error toast. A duration of 1 is Toast.LENGTH_LONG.
    */
   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
