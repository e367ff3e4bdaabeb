/*
 * Runnable that holds only the activity, used when a track info attempt ends with nothing to show.
 * No info dialog is opened.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio113950TrackInfoFailedTask implements Runnable {
  final Audio113950 audio;

  Audio113950TrackInfoFailedTask(final Audio113950 audio) { this.audio = audio; }

  @Override
  public final void run() {
    audio.removeDialog(3);
    // Dismisses dialog 3 first, then reports the failure in a long toast.
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).
        show();
  }
}
