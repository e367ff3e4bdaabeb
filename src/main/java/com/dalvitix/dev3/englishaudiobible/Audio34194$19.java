/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio34194$19 implements Runnable {

	/**
	 * Creates a new Runnable instance.
	 */
	Audio34194$19(Audio34194 audio34194) {
		this.activity = audio34194;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private Audio34194 activity;

}
