/*
 * Ends an Audio34209 track info lookup by removing dialog 3 and showing a long
 * unable_to_get_track_info toast.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

/**
 * Used when no track info can be shown at all; only a toast appears, and showingTrackInfo is left
 * unchanged.
 */
final class Audio34209TrackInfoFailedTask implements Runnable {
	final Audio34209 outer;
	Audio34209TrackInfoFailedTask(Audio34209 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Toast.makeText needs a Looper thread.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
