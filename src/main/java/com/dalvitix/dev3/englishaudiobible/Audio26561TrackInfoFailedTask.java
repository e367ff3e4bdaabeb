/*
 * Ends a failed track info lookup by closing dialog 3 and showing a long toast with the
 * unable_to_get_track_info message.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio26561TrackInfoFailedTask implements Runnable {
    final Audio26561 outer;

    Audio26561TrackInfoFailedTask(Audio26561 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. No track info dialog is opened on this path.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
