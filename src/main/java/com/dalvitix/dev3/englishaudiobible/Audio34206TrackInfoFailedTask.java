/*
 * Failure end of an Audio34206 track info lookup. Unlike the error task, it opens no dialog and
 * leaves every trackInfo field and showingTrackInfo as they were.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio34206TrackInfoFailedTask implements Runnable {
    final Audio34206 activity;

    /**
     * @param activity The main activity
     */
    Audio34206TrackInfoFailedTask(Audio34206 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and only reports the failure; no track info fields change.
        activity.removeDialog(3);
        // Toast.makeText needs a thread with a Looper, so run this task on the UI thread.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
