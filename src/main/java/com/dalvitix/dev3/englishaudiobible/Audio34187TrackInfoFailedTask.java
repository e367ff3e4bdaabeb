/*
 * Runnable that ends a track-info attempt on Audio34187 when nothing can be shown, leaving the
 * info dialog closed.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of the track-info dialog.
 */
final class Audio34187TrackInfoFailedTask implements Runnable {
	final Audio34187 x;
	
	Audio34187TrackInfoFailedTask(final Audio34187 activity) {
		x = activity;
	}

	@Override
	public final void run() {
        x.removeDialog(3);
		Toast.makeText(x, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
