/*
 * Runnable for Audio34208 that ends a track info lookup without a dialog. Every trackInfo field
 * and showingTrackInfo keep their values; only a long toast reports the failure.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio34208TrackInfoFailedTask implements Runnable {
    Audio34208TrackInfoFailedTask(
            final Audio34208 outer
    ){this.outer = outer;}

    @Override
    public final void run() {
        // Closes dialog 3 and tells the user the track info could not be obtained.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio34208 outer;
}
