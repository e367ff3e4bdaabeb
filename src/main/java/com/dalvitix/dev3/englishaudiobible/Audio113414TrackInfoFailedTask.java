/*
 * Runnable that ends a failed lookup on Audio113414 with a message only. No trackInfo field
 * changes and dialog 2 is not shown.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio113414TrackInfoFailedTask implements Runnable {
	final Audio113414 outer;

	Audio113414TrackInfoFailedTask(final Audio113414 audio) {
		super();
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Shows the failure message after closing dialog 3. Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
