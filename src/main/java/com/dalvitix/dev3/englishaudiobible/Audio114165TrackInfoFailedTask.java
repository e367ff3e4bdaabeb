/*
 * Runnable that closes dialog 3 on Audio114165 and shows a long toast saying track info is
 * unavailable.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio114165TrackInfoFailedTask
  implements Runnable
{
  final Audio114165 owner;

  Audio114165TrackInfoFailedTask(Audio114165 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // 1 is Toast.LENGTH_LONG; no track info dialog is opened on this path.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
