/*
 * Runnable that ends a failed track info lookup on Audio113954. It removes dialog 3 and shows the
 * unable_to_get_track_info toast, and it leaves every track info field untouched.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio113954TrackInfoFailedTask implements Runnable {
    final Audio113954 audio;

    Audio113954TrackInfoFailedTask(Audio113954 _audio) {
        audio = _audio;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and shows a toast instead of the track info dialog.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
