/*
 * Runnable for a lookup that has no item: it closes progress dialog 3 and shows a toast instead of
 * opening the track-info dialog.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio26569TrackInfoFailedTask implements Runnable {
    final Audio26569 activity;

    Audio26569TrackInfoFailedTask(Audio26569 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Closes the progress dialog first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
