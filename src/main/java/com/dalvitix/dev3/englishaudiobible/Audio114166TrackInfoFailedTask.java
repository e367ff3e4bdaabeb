/*
 * Ends a failed track-info request on Audio114166 by removing dialog 3 and showing a long toast;
 * no track-info dialog is opened.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio114166TrackInfoFailedTask
  implements Runnable
{
  final Audio114166 owner;

  Audio114166TrackInfoFailedTask(Audio114166 owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
      // The owner also serves as the Context for the toast.
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
