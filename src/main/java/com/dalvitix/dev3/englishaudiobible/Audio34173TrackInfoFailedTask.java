/*
 * Runnable that reports a failed track info lookup with the unable_to_get_track_info message; it
 * holds only the activity it acts on.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio34173TrackInfoFailedTask
  implements Runnable
{
  final Audio34173 activity;
  
  Audio34173TrackInfoFailedTask(Audio34173 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 closes without any info dialog being shown.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
