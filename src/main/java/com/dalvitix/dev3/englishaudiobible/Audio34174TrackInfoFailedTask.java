/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained,
 * used when nothing can be displayed for the track.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio34174TrackInfoFailedTask implements Runnable {
	final Audio34174 audio;
	
	Audio34174TrackInfoFailedTask(Audio34174 audio) {
		this.audio = audio;
	}
	
    @Override
    public final void run() {
        audio.removeDialog(3);
        // A Toast needs a Looper thread, so run this on the UI thread.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
