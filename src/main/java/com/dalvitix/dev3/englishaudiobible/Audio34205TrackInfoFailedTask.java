/*
 * Runnable for a failed lookup: it removes dialog 3 and shows the unable_to_get_track_info toast,
 * with no track field changed.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio34205TrackInfoFailedTask implements Runnable {
    final Audio34205 owner;

    Audio34205TrackInfoFailedTask(Audio34205 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
