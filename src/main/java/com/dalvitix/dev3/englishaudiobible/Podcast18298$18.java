package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

// Show error message if there is an error
final class Podcast18298$18 implements Runnable {
	final Podcast18298 owner;

	Podcast18298$18(Podcast18298 owner) {
		this.owner = owner;
	}

	/**
	 * Only removes dialog 3 and shows a toast. The track info fields and showingTrackInfo are left
	 * unchanged.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
