/*
 * Runnable that ends a failed track-info lookup on an Audio34186 activity by closing progress
 * dialog 3 and showing an error toast.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

// Track info could not be retrieved
final class Audio34186TrackInfoFailedTask implements Runnable {
    final Audio34186 activity;

Audio34186TrackInfoFailedTask(Audio34186 audio) {
    this.activity = audio;
}

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The duration value 1 is Toast.LENGTH_LONG. Dialog 2 is not shown on this path.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
