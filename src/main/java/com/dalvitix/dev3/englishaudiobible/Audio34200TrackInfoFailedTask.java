/*
 * Ends an Audio34200 track info lookup that gave no usable result by discarding progress dialog 3
 * and showing a long toast.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio34200TrackInfoFailedTask implements Runnable {

    final Audio34200 activity;

    Audio34200TrackInfoFailedTask(Audio34200 activity) {
        this.activity = activity;
    }

    /**
     * Shows a toast instead of dialog 2 and leaves the track fields unchanged.
     */
    @Override
    public final void run() {
        // removeDialog makes the next showDialog(3) build a new progress dialog instead of reusing
        // this one.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
