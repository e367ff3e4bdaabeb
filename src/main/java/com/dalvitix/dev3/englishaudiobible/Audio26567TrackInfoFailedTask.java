/*
 * Runnable for a failed lookup on Audio26567: only a toast is shown, no trackInfo field is written
 * and dialog 2 is not opened.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a long toast.
 */
final class Audio26567TrackInfoFailedTask implements Runnable {
	final Audio26567 audio;
	Audio26567TrackInfoFailedTask(Audio26567 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		audio.removeDialog(3); // the wait dialog
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
