/*
 * A Runnable that ends a failed Audio114208 track info lookup by removing dialog 3 and showing a
 * long toast with the unable_to_get_track_info string.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio114208TrackInfoFailedTask implements Runnable {
    final Audio114208 outer;

    Audio114208TrackInfoFailedTask(Audio114208 audio) {
        outer = audio;
    }

    @Override
	public final void run() {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. No track info dialog is shown on this path.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
