/*
 * Runnable for a failed lookup: it closes dialog 3 and shows the unable_to_get_track_info message
 * as a toast, leaving dialog 2 unshown.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio34201TrackInfoFailedTask implements Runnable {
   Audio34201TrackInfoFailedTask(Audio34201 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      // Duration 1 equals Toast.LENGTH_LONG. No track info fields are changed.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
   }

   final Audio34201 audio;
}
