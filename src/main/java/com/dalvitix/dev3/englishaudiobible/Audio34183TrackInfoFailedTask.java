/*
 * Ends an Audio34183 track-info request with only a toast; the fetch state and all track-info
 * fields stay untouched.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio34183TrackInfoFailedTask implements Runnable {
	final Audio34183 owner;

	Audio34183TrackInfoFailedTask(Audio34183 audio) {
		this.owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Dismisses dialog 3 first; 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
