/*
 * Runnable used when there is nothing to display. It needs only the activity, which serves as the
 * Context for the toast and for removeDialog.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

/**
 * Only closes dialog 3 and shows a toast. The track info fields and dialog 2 are untouched.
 */
final class Audio113946TrackInfoFailedTask implements Runnable {

    final Audio113946 owner;

    Audio113946TrackInfoFailedTask(Audio113946 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
