/*
 * Runnable used when no track info can be retrieved for Audio114196: it only closes dialog 3 and
 * shows an error toast, and it touches no other state.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio114196TrackInfoFailedTask
  implements Runnable
{
  final Audio114196 audio;

  Audio114196TrackInfoFailedTask(Audio114196 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // 1 is Toast.LENGTH_LONG. No track info dialog is shown here.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
