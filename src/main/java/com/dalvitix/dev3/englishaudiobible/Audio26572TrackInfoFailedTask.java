/*
 * Runnable for a failed request that has no item. No field changes and dialog 2 stays closed; the
 * message comes from the unable_to_get_track_info string.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user the track info is unavailable.
 */
final class Audio26572TrackInfoFailedTask implements Runnable {
	final Audio26572 owner;
	Audio26572TrackInfoFailedTask(final Audio26572 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
