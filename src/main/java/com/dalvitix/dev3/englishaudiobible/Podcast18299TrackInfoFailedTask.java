/*
 * Writes no track info field and leaves showingTrackInfo as it was, so nothing on the Podcast18299
 * screen changes except dialog 3.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Podcast18299TrackInfoFailedTask implements Runnable {
    final Podcast18299 owner;

    Podcast18299TrackInfoFailedTask(Podcast18299 podcast) {
        this.owner = podcast;
    }

    /**
     * Closes dialog 3 and shows a long toast instead of any track info.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
