/*
 * Runnable holding an Audio114169 activity; it ends a failed track-info request with a long toast
 * rather than a dialog.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio114169TrackInfoFailedTask implements Runnable {
	final Audio114169 owner;

	Audio114169TrackInfoFailedTask(Audio114169 instance) {
		owner = instance;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and reports the failure with a long toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
