/*
 * Runnable for a track info lookup that produced nothing. It removes dialog 3 from Audio113955 and
 * shows a long toast, leaving every track info field unchanged.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

/**
 * This closes the pending dialog and shows a message instead of track info.
 */
final class Audio113955TrackInfoFailedTask implements Runnable {
  private final Audio113955 audio;

  Audio113955TrackInfoFailedTask(Audio113955 audio) {
    this.audio = audio;
  }
  
  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
