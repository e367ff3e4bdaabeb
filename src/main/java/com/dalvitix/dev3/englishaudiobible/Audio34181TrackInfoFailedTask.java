/*
 * Closes Audio34181's progress dialog and reports with a long toast that track info is
 * unavailable; no track-info field, task or pending item is changed here.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio34181TrackInfoFailedTask
implements Runnable
{
    final Audio34181 audio;

    Audio34181TrackInfoFailedTask(Audio34181 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is dropped and a toast is shown instead of the info dialog.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
