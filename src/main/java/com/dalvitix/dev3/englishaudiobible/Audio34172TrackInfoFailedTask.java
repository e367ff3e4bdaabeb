/*
 * Ends a failed track-info fetch on an Audio34172 screen by closing its progress dialog and
 * showing a long toast.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio34172TrackInfoFailedTask implements Runnable {
    final Audio34172 owner;

    Audio34172TrackInfoFailedTask(Audio34172 audio) {
        owner = audio;
    }


    @Override
    public final void run() {
        // Only closes dialog 3 and shows a message. No track-info fields change.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
