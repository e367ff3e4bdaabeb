/*
 * Used when an Audio34182 track-info request cannot be answered at all. Unlike the error task, it
 * leaves showingTrackInfo, pendingLoader and every track-info field as they were.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast in place of the track info dialog.
 */
final class Audio34182TrackInfoFailedTask implements Runnable {
    final Audio34182 audio;

    Audio34182TrackInfoFailedTask(final Audio34182 englishaudiobible) {
        this.audio = englishaudiobible;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
