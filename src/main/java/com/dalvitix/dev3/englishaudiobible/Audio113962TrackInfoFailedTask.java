/*
 * Runnable that ends a failed Audio113962 lookup with a toast; the track fields and
 * showingTrackInfo are left as they were.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio113962TrackInfoFailedTask implements Runnable {
    final Audio113962 activity;

    Audio113962TrackInfoFailedTask(Audio113962 owner) {
        this.activity = owner;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed first. The 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
