/*
 * Ends an Audio34184 track-info request with a toast only, leaving pendingTask, pendingItem and
 * every track-info field unchanged.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio34184TrackInfoFailedTask implements Runnable {

	final Audio34184 owner;

	Audio34184TrackInfoFailedTask(Audio34184 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. No track-info fields change here.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
