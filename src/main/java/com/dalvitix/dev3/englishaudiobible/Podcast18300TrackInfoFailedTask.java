/*
 * Closes dialog 3 and shows a long toast instead of track info. The Podcast18300 track fields and
 * showingTrackInfo are left as they were.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Podcast18300TrackInfoFailedTask
  implements Runnable
{
  final Podcast18300 podcast;

  Podcast18300TrackInfoFailedTask(Podcast18300 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void run()
  {
    // Removes the same dialog as the other track info paths before showing the toast.
    this.podcast.removeDialog(3);
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
  }
}
