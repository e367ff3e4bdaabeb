/*
 * Ends a failed Audio34199 track info lookup: the progress dialog is discarded and a toast reports
 * the failure, with no track field touched.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio34199TrackInfoFailedTask implements
    Runnable {

    final Audio34199 audio;

    Audio34199TrackInfoFailedTask(Audio34199 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a toast instead of the track info dialog.
        audio.removeDialog(3);
        // Duration 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
