/*
 * Runnable that closes dialog 3 and reports with a toast that track info could not be obtained. It
 * opens no info dialog.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio113947TrackInfoFailedTask implements Runnable {
    final Audio113947 activity;

    Audio113947TrackInfoFailedTask(final Audio113947 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
