/*
 * Runs when no track info can be obtained. It only closes dialog 3 and shows a toast, leaving
 * trackInfoTask, pendingTrackInfoItem and the trackInfo fields as they were.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio34196TrackInfoFailedTask implements Runnable {
    
    final Audio34196    activity;

    Audio34196TrackInfoFailedTask(Audio34196 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        // Track info is not shown in this case. Dialog 3 is dismissed and a long toast tells the
        // user.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
