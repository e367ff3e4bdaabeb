/*
 * Runnable for a lookup on Audio113953 that failed outright; the owner activity serves both as the
 * dialog owner and as the Context for the toast.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

/**
 * Displays a toast error
 */
final class Audio113953TrackInfoFailedTask implements Runnable {
	final Audio113953 owner;

	Audio113953TrackInfoFailedTask(Audio113953 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
				// On this path no track info dialog is shown, only a long toast.
				owner.removeDialog(3);
				Toast.makeText(
						owner,
						R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG)
						.show();
	}
}
