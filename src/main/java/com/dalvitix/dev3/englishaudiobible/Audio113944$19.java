/*
 * A Runnable that closes dialog 3 on its owner and shows a long toast (duration 1 is
 * Toast.LENGTH_LONG) saying track info is unavailable.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio113944$19
  implements Runnable
{
  final Audio113944 owner;

  Audio113944$19(Audio113944 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
