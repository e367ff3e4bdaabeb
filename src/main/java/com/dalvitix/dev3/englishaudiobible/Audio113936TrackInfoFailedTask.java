/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info message as a long toast,
 * changing no trackInfo field.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio113936TrackInfoFailedTask implements Runnable {
    final Audio113936 activity;

    Audio113936TrackInfoFailedTask(final Audio113936 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast
                .makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
