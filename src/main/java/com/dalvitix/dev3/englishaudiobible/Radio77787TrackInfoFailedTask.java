/*
 * Built with only the Radio77787 screen, so it needs no AudioItem; its run shows the
 * unable_to_get_track_info text as a long toast.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Radio77787TrackInfoFailedTask implements Runnable {
	final Radio77787 radio;

	Radio77787TrackInfoFailedTask(final Radio77787 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Only dismisses dialog 3 and shows a toast; the track info fields are left unchanged.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
