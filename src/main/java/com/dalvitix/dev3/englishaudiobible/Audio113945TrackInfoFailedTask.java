/*
 * Runnable that holds only the activity. It carries no item because it shows no track details,
 * just the unable_to_get_track_info message.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports the failure with a long toast instead of track info.
 */
final class Audio113945TrackInfoFailedTask implements Runnable {
	final Audio113945 audio;
	
	Audio113945TrackInfoFailedTask(Audio113945 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(
				audio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();	
	}
}
