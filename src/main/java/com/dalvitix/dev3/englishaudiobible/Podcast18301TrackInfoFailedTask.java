/*
 * Failure notice for the Podcast18301 track info lookup. It writes no track field and leaves
 * showingTrackInfo unchanged, so the user sees only a long toast with the unable_to_get_track_info
 * text.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Podcast18301TrackInfoFailedTask implements Runnable {
    final Podcast18301 podcast;

    Podcast18301TrackInfoFailedTask(Podcast18301 podcastIn) {
        this.podcast = podcastIn;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and shows no track info dialog.
        this.podcast.removeDialog(3);
        Toast.makeText(
            this.podcast,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG
        ).show();
    }
}
