/*
 * A Runnable that ends a failed track info fetch on an Audio113408 screen. Whoever posts it
 * decides which thread runs the dialog and toast calls.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

/**
 * A runnable that reports that track information could not be obtained
 */
final class Audio113408TrackInfoFailedTask implements Runnable {
	final Audio113408 activity;
	
	Audio113408TrackInfoFailedTask(Audio113408 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Removes dialog 3 and shows a long toast. No track info fields are touched.
		activity.removeDialog(3);
		
        Toast.makeText(activity, R.string.unable_to_get_track_info,
        		Toast.LENGTH_LONG).show();
	}
}
