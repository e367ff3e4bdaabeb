/*
 * Runnable for a track-info request that has no item to look up. It leaves every track-info field
 * and dialog 2 untouched and only reports the failure.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast in place of track info.
 */
final class Audio26571TrackInfoFailedTask implements Runnable {
    final Audio26571 outer;

    Audio26571TrackInfoFailedTask(Audio26571 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
