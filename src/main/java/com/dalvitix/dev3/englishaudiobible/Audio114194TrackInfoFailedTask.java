/*
 * Runnable for the total-failure case on Audio114194: unlike the error task, it sets no trackInfo
 * fields, clears no pending state and never shows dialog 2.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio114194TrackInfoFailedTask implements Runnable {
	Audio114194TrackInfoFailedTask(Audio114194 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Dismisses dialog 3 and reports with a long toast that track info is unavailable.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
    final Audio114194 activity;
}
