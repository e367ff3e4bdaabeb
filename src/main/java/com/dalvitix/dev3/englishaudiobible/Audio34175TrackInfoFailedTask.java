/*
 * Closes dialog 3 and shows a long toast for the activity; unlike the error task, it changes none
 * of the trackInfo fields or pending state.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

/**
 * Audio34175TrackInfoFailedTask tells the user that the track info could not be retrieved.
 */
final class Audio34175TrackInfoFailedTask implements Runnable {
	
	final Audio34175 audio;
	
	Audio34175TrackInfoFailedTask(Audio34175 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed before the toast, so it does not stay on screen after the failure.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
