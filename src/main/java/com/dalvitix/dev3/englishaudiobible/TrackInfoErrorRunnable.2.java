/*
 * Closes the activity's dialog 3 and shows a long toast saying track info could not be fetched,
 * wrapped as a Runnable holding its activity.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio113407 activity;

    TrackInfoErrorRunnable(Audio113407 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
