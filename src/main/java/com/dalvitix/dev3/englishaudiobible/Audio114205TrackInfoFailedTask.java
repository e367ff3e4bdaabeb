/*
 * Ends a failed track-info fetch for Audio114205 by removing dialog 3 and showing a long "unable
 * to get track info" toast.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio114205TrackInfoFailedTask implements Runnable {
	final Audio114205 owner;

	Audio114205TrackInfoFailedTask(Audio114205 activity) {
		this.owner = activity;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
		return;
	}
}
