/*
 * Runnable that closes dialog 3 and tells the user with a long toast that track info could not be
 * obtained.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio34176TrackInfoFailedTask 
		implements Runnable {
	final Audio34176 outer;
	
	Audio34176TrackInfoFailedTask (Audio34176 p_this) {
		this.outer = p_this;
	}
	
	@Override
	public final void run () {
		this.outer.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}

}
