/*
 * Runnable for a track-info request of Audio26575 that has no item. After progress dialog 3 is
 * removed, the only feedback is a long toast built from the unable_to_get_track_info string.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows only a toast; no track info fields change and dialog 2 is not shown.
 */
final class Audio26575TrackInfoFailedTask implements Runnable {
    final Audio26575 owner;
    Audio26575TrackInfoFailedTask(Audio26575 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast
            .makeText(
                    owner,
                    R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG
            )
            .show();
    }
}
