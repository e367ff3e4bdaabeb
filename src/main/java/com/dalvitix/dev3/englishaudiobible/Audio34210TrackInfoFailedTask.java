/*
 * Runnable that ends an Audio34210 track info lookup without a dialog. It removes dialog 3, shows
 * a toast and changes no owner field.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio34210TrackInfoFailedTask implements Runnable {
    final Audio34210 owner;

    Audio34210TrackInfoFailedTask(Audio34210 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
