/*
 * Runnable for a track-info request with no item to look up. It closes progress dialog 3 and
 * reports the failure in a toast.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio26574TrackInfoFailedTask
  implements Runnable
{
  final Audio26574 audio;

  Audio26574TrackInfoFailedTask(Audio26574 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // 1 is Toast.LENGTH_LONG; dialog 2 is not shown on this path.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
