/*
 * Ends a failed track info lookup on Audio26563 with only a toast message. No trackInfo field is
 * written, showingTrackInfo is not set and dialog 2 is not opened.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

  /**
   * Closes dialog 3 and reports the failure. Duration 1 equals Toast.LENGTH_LONG.
   */
  final class Audio26563TrackInfoFailedTask implements Runnable {

    final Audio26563 owner;

    @Override
    public final void run() {
      owner.removeDialog(3);
      Toast.makeText(owner,
          com.dalvitix.dev3.englishaudiobible.R.string.unable_to_get_track_info, 1).show();
    }

    Audio26563TrackInfoFailedTask(Audio26563 audio) {
      owner = audio;
    }
  }
