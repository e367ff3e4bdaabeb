/*
 * Runnable that ends a failed track-info request on Audio26552 by closing dialog 3 and showing a
 * long toast; no trackInfo field changes.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio26552TrackInfoFailedTask implements Runnable {

    final Audio26552 audio;
    Audio26552TrackInfoFailedTask(Audio26552 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
