/*
 * A Runnable that holds only its activity: when run, it removes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

// Closes the preparing dialog and tells the user that the track info is unavailable.
final class Audio114198TrackInfoFailedTask implements Runnable {
    final Audio114198 activity;

    Audio114198TrackInfoFailedTask(Audio114198 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
