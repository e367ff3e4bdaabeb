/*
 * Runnable holding only the owner activity, which is also the toast's context; the owner's track
 * info fields and showingTrackInfo stay as they were.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast instead of track info.
 */
final class Audio113959TrackInfoFailedTask implements Runnable {
    final Audio113959 owner;

    Audio113959TrackInfoFailedTask(Audio113959 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
