/*
 * Runnable that ends a track info lookup for Audio34190 by closing the progress dialog and telling
 * the user with a long toast.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio34190TrackInfoFailedTask implements Runnable {
    final Audio34190 audio;

    Audio34190TrackInfoFailedTask(Audio34190 activity) {
        audio = activity;
    }

    @Override
    public final void run() {
        // Only dialog 3 is removed. No track info field is touched.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
