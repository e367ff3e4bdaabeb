/*
 * Runnable that closes dialog 3 and shows a long unable_to_get_track_info toast; it holds only the
 * activity and changes none of its fields.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

/**
 * A Runnable implementation that shows a toast.
 */
final class Audio34178TrackInfoFailedTask implements Runnable {
	/**
	 * Used when track info cannot be shown at all.
	 */
	final private Audio34178 activity;
	
	//=======================================================================
	
	Audio34178TrackInfoFailedTask(Audio34178 activity) {
		this.activity = activity;
	}

	//=======================================================================
	
	@Override
	public void run() {
		// Dialog 3 is cleared and a long toast replaces the track info dialog.
		activity.removeDialog(3);
		// The activity serves as the toast's Context, so the message appears over it.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
