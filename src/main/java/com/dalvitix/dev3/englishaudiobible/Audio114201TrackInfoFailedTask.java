/*
 * Runnable for Audio114201 that reports a failed lookup with a long toast. Unlike the other
 * Audio114201 track info paths, it does not clear loadTask or pendingItem.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio114201TrackInfoFailedTask implements Runnable {
	final Audio114201 owner;

	Audio114201TrackInfoFailedTask(Audio114201 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Only dismisses dialog 3 and shows a toast; the track info fields are left as they were.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
