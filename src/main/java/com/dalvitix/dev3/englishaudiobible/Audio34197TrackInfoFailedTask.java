/*
 * Handles the no-info outcome. It closes dialog 3 first, then shows the unable_to_get_track_info
 * string as a toast against the activity.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

/**
 * Reports the failure only as a toast and leaves the track-info fields unchanged.
 */
final class Audio34197TrackInfoFailedTask
implements Runnable {
    final Audio34197 audio;

    Audio34197TrackInfoFailedTask(Audio34197 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
