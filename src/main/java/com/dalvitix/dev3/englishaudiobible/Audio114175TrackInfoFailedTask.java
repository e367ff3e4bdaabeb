/*
 * Holds an Audio114175 activity, which serves both as the owner of dialog 3 and as the Context of
 * the long toast.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user that track info is unavailable.
 */
final class Audio114175TrackInfoFailedTask implements Runnable {
	final Audio114175 owner;
	Audio114175TrackInfoFailedTask(Audio114175 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
