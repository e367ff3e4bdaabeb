/*
 * Runnable that holds only the activity. It closes dialog 3 and shows the unable_to_get_track_info
 * text as a long toast.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio113949TrackInfoFailedTask implements Runnable {
	
	final Audio113949 activity;

	Audio113949TrackInfoFailedTask(final Audio113949 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		// 1 is Toast.LENGTH_LONG. No track info dialog is shown on this path.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
	
}
