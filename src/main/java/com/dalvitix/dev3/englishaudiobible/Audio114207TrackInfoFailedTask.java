/*
 * A Runnable that ends a failed Audio114207 track info lookup: it removes dialog 3 and shows a
 * long toast instead of the info dialog.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio114207TrackInfoFailedTask implements Runnable {
    final Audio114207 owner;

    Audio114207TrackInfoFailedTask(Audio114207 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
