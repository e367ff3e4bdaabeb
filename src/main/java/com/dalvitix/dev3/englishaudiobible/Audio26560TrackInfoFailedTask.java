/*
 * Runnable that Audio26560 runs when a track-info request yields nothing to show: progress dialog
 * 3 is removed and a long unable_to_get_track_info toast appears.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio26560TrackInfoFailedTask implements Runnable {
    final Audio26560 outer;

    Audio26560TrackInfoFailedTask(Audio26560 audio) {
        outer = audio;
    }

    /**
     * This only closes dialog 3 and shows a toast. No track info dialog is shown.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
