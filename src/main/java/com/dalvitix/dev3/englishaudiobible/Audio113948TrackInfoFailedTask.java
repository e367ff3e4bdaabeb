/*
 * Runnable that needs only the activity, which serves as the Context for the long
 * unable_to_get_track_info toast.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows only a toast. No track info dialog is opened.
 */
final class Audio113948TrackInfoFailedTask implements Runnable
{
  final Audio113948 owner;

  Audio113948TrackInfoFailedTask(Audio113948 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
