/*
 * Runnable for Audio34211 used when no track info can be shown. It changes no owner field,
 * including showingTrackInfo.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio34211TrackInfoFailedTask implements Runnable {

    final Audio34211 owner;

    Audio34211TrackInfoFailedTask(Audio34211 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed and the user only gets a toast. No track info dialog follows.
        owner.removeDialog(3);
        // Toast.makeText needs a thread with a Looper, so run this task on the UI thread.
        Toast
                .makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
