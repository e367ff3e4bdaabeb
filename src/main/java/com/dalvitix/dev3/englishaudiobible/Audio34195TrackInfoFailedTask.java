/*
 * Runs when no track info can be had. Unlike the other outcomes, it opens no dialog and changes no
 * trackInfo field or showingTrackInfo.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports by toast that no track info could be had.
 */
final class Audio34195TrackInfoFailedTask implements Runnable {
	final Audio34195 audio;

	Audio34195TrackInfoFailedTask (final Audio34195 audio_) {
		audio = audio_;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
