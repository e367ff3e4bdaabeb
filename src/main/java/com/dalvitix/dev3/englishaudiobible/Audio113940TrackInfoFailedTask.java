/*
 * Runnable that closes dialog 3 on an Audio113940 screen and shows the unable_to_get_track_info
 * message as a toast.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio113940TrackInfoFailedTask implements Runnable {
    final Audio113940 owner;

    Audio113940TrackInfoFailedTask(Audio113940 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The literal 1 equals Toast.LENGTH_LONG; no track info dialog is opened here.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
