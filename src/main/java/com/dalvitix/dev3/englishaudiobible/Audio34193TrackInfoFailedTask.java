/*
 * Runnable that tells the Audio34193 user that a track info lookup failed, by closing the progress
 * dialog and showing a long toast.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio34193TrackInfoFailedTask implements Runnable {
    final Audio34193 owner;

    Audio34193TrackInfoFailedTask(Audio34193 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a toast. The track info fields are left untouched.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
