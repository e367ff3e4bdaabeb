/*
 * Runnable holding only the owner activity, which also serves as the toast's context; it neither
 * opens dialog 2 nor touches the track fields.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio113958TrackInfoFailedTask implements Runnable {
    final Audio113958 owner;

    Audio113958TrackInfoFailedTask(Audio113958 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a toast, leaving the track fields unchanged.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
