/*
 * Runnable that holds only the activity, used when track info cannot be shown. It opens no info
 * dialog and touches no track info field.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be shown.
 */
final class Audio113951TrackInfoFailedTask implements Runnable {
	final Audio113951 owner;

	Audio113951TrackInfoFailedTask(Audio113951 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast t =
					Toast.makeText(owner, R.string.unable_to_get_track_info,
							Toast.LENGTH_LONG);
		t.show();
	}

}
