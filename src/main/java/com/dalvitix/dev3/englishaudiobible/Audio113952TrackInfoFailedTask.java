/*
 * Runnable for a lookup that failed outright; the outer activity is both the owner of dialog 3 and
 * the Context for the long toast.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio113952TrackInfoFailedTask implements Runnable {
	private final Audio113952 outer;

	Audio113952TrackInfoFailedTask(Audio113952 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
        // Only removes dialog 3 and shows a toast. The track info dialog is not opened.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
