/*
 * Unlike the error task, it writes no track info field and leaves showingTrackInfo as it was, so
 * values from an earlier track stay set on the Podcast18297 screen.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Podcast18297TrackInfoFailedTask implements Runnable {
	final Podcast18297 podcast;
	Podcast18297TrackInfoFailedTask(Podcast18297 podcast) {
		this.podcast = podcast;
	}
	/**
	 * Removes dialog 3 without showing dialog 2; a long toast is the only feedback.
	 */
	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(
			podcast,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
