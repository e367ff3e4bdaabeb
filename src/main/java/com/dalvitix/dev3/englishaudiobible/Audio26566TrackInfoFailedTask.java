/*
 * Ends a failed track info lookup on Audio26566 with a long toast only. It writes no trackInfo
 * field, leaves trackInfoTask and pendingTrackItem as they are and does not open dialog 2.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

/**
 * Handles the event of track info being unavailable.
 */
final class Audio26566TrackInfoFailedTask implements Runnable {
    final Audio26566 owner;

    /**
     * @param prs Context for these object methods.
     */
    Audio26566TrackInfoFailedTask(Audio26566 prs) {
        owner = prs;
    }

    /**
     * Removes the wait dialog and toasts an error message to the user.
     */
    @Override
    public final void run() {
        // Dialog 3 is removed here as in the other track info callbacks, so every outcome closes
        // it.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
