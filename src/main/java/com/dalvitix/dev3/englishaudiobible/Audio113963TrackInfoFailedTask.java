/*
 * Runnable that removes managed dialog 3 from an Audio113963 activity and then shows a long toast
 * saying the track info could not be retrieved.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio113963TrackInfoFailedTask implements Runnable {
	final Audio113963 audio;

	Audio113963TrackInfoFailedTask(Audio113963 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		// The literal 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}
}
