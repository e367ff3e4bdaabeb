/*
 * Runnable that closes dialog 3 on an Audio113941 screen and reports the failure in a long toast,
 * using that screen as the Context.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio113941TrackInfoFailedTask implements Runnable {

	final Audio113941 owner;

	Audio113941TrackInfoFailedTask(Audio113941 main) {
		owner = main;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		// Only dialog 3 is removed; track info fields and receivers are left untouched.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
