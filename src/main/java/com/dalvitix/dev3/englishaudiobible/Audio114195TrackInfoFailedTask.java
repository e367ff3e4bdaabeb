/*
 * Runnable for when track info cannot be obtained: it leaves every trackInfo field and all pending
 * state of Audio114195 as they are.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio114195TrackInfoFailedTask implements Runnable {
	final Audio114195 audio;
	
	Audio114195TrackInfoFailedTask(Audio114195 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// Closes dialog 3 and shows the failure as a long toast.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
