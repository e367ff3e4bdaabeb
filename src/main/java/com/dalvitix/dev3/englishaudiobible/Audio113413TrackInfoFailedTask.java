/*
 * Runnable that reports a failed track info lookup on Audio113413 and leaves the trackInfo fields
 * and dialog 2 untouched.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio113413TrackInfoFailedTask implements Runnable {
	
	/**
	 * Owner whose dialog 3 is removed.
	 */
	final Audio113413 owner;

	Audio113413TrackInfoFailedTask(Audio113413 theOwner) {
		super();
		owner = theOwner;
	}
	
	/**
	 * Dismisses dialog 3, then uses owner as the Context for a long toast.
	 */
	@Override public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
