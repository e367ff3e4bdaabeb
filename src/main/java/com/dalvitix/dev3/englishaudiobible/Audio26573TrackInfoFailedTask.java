/*
 * Runnable for a track-info request that had no item. The toast text comes from
 * unable_to_get_track_info, and no track field is touched.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info is unavailable.
 */
final class Audio26573TrackInfoFailedTask implements Runnable {
	final Audio26573 activity;

	Audio26573TrackInfoFailedTask(Audio26573 activity) { this.activity=activity; }

	@Override
	public final void run() {
		activity.removeDialog(3);

		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
