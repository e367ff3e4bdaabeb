/*
 * Runnable for a track-info request of Audio26577 that has no item. The text of the long toast is
 * the unable_to_get_track_info string.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio26577TrackInfoFailedTask implements Runnable {
	final Audio26577 owner;
	
	Audio26577TrackInfoFailedTask(Audio26577 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Only dismisses dialog 3 and shows a long toast; no track info dialog opens.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
