/*
 * Runs as a posted task when no track info can be shown: it removes dialog 3 and shows a long
 * toast saying the info could not be retrieved.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

// Tells the user that the track info could not be retrieved
final class Audio34188TrackInfoFailedTask implements Runnable {
    final Audio34188 owner;

    Audio34188TrackInfoFailedTask(Audio34188 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
