/*
 * Runnable holding only the owning activity; running it ends a failed track info request with a
 * long unable_to_get_track_info toast.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio34179TrackInfoFailedTask implements Runnable {
	final Audio34179 owner;
	
	Audio34179TrackInfoFailedTask(Audio34179 owner) {
		this.owner = owner;
	}
	
	/**
	 * Closes the progress dialog and shows a toast instead of the track info dialog.
	 */
	@Override public final void run() {
		// 3 is the "getting info" dialog
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
