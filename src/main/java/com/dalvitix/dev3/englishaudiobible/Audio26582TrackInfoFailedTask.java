/*
 * Ends a failed track-info fetch on an Audio26582 screen by closing its progress dialog and
 * showing a long toast.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio26582TrackInfoFailedTask implements Runnable {

    final Audio26582 audio;

    Audio26582TrackInfoFailedTask(Audio26582 audio) {
        super();
        this.audio = audio;
    }

	/**
	 * This only removes dialog 3 and tells the user; the track fields are left as they were.
	 */
	@Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
