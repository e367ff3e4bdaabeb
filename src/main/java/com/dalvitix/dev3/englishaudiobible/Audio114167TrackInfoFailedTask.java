/*
 * Holds only the activity, which is both the owner of dialog 3 and the toast's Context; running it
 * opens no track-info dialog.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info is unavailable.
 */
final class Audio114167TrackInfoFailedTask implements Runnable {
    private final Audio114167 audio;


    Audio114167TrackInfoFailedTask(Audio114167 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
