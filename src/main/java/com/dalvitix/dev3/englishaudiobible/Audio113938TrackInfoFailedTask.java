/*
 * Runnable that ends a failed Audio113938 track info attempt. The screen it holds is both the
 * owner of dialog 3 and the Context for the toast.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

/**
 * Only closes the progress dialog and shows a toast; the track info dialog is not opened.
 */
final class Audio113938TrackInfoFailedTask implements Runnable {
    final Audio113938 audio;
    Audio113938TrackInfoFailedTask(Audio113938 audio) {
        this.audio = audio;
    }
    @Override public final void run() {
        // 3: track info progress dialog
        audio.removeDialog(3);
        Toast.makeText(audio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
                .show();
    }
}
