/*
 * Holds one Audio114185 activity, which is both the owner of dialog 3 and the toast's Context; a
 * duration of 1 is Toast.LENGTH_LONG.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio114185TrackInfoFailedTask implements Runnable {
	final Audio114185 owner;

	Audio114185TrackInfoFailedTask(Audio114185 audio) {
		this.owner = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed and a toast is shown instead of the track info.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
