/*
 * Closes dialog 3 on the Podcast18302 screen and shows a long toast; no track info field or flag
 * is changed.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Podcast18302TrackInfoFailedTask implements Runnable {
	
	private final Podcast18302 podcast;
	
	Podcast18302TrackInfoFailedTask(Podcast18302 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}
}
