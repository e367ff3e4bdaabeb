/*
 * Runs when no track info can be had. It changes no trackInfo field or showingTrackInfo, and only
 * closes dialog 3 and shows a long toast.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

/*package*/ final class Audio34198TrackInfoFailedTask implements Runnable {
    Audio34198TrackInfoFailedTask(final Audio34198 _audio) { audio = _audio; }
    final Audio34198 audio;

    @Override
    public final void run() {
        // Closes dialog 3 and reports the failure with a toast instead of a details dialog.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
