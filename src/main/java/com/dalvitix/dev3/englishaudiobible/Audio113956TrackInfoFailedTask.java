/*
 * Runnable for a failed track info lookup on Audio113956. Unlike the callback, it sets no track
 * info field and leaves showingTrackInfo unchanged.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio113956TrackInfoFailedTask implements Runnable {
    final Audio113956 owner;
    Audio113956TrackInfoFailedTask(Audio113956 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and shows a toast instead of track info.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
