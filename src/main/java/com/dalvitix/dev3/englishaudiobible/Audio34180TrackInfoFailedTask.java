/*
 * Ends an Audio34180 track-info request without showing any info: the activity's track-info
 * fields, infoTask and pendingItem are all left as they were, and only the progress dialog goes.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio34180TrackInfoFailedTask
    implements Runnable
{

    final Audio34180 activity;

    Audio34180TrackInfoFailedTask(Audio34180 activitymainplayer)
    {
        activity = activitymainplayer;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG. Dialog 3 is dismissed before the toast appears.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
