/*
 * Runnable that closes dialog 3 and tells the user that track info could not be fetched.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio34185TrackInfoFailedTask
    implements Runnable
{

    final Audio34185 owner;

    Audio34185TrackInfoFailedTask(Audio34185 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        // Unlike the other track-info tasks, no track-info dialog follows.
        owner.removeDialog(3);
        // Toast duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
