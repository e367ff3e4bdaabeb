/*
 * Runnable that ends a failed track-info request on Audio26559 with a long toast; it fills no
 * trackInfo field and opens no info dialog.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio26559TrackInfoFailedTask implements Runnable {

	final Audio26559 outer;

	Audio26559TrackInfoFailedTask(Audio26559 audio) {
		this.outer = audio;
	}

	/**
	 * Removes dialog 3 before the toast so it is not left on screen after the failure.
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
