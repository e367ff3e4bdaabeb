/*
 * Failure notice for the Podcast35118 track info lookup, built with only the screen. Its run needs
 * no AudioItem, writes no track info field and leaves showingTrackInfo unchanged, so earlier
 * values stay set.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

/**
 * Error handling procedure for the callback to get track info.
 */
final class Podcast35118TrackInfoFailedTask
        implements Runnable {
    final Podcast35118 outer;

    Podcast35118TrackInfoFailedTask(Podcast35118 outer) {
        super();
        this.outer = outer;
    }

    @Override
    public final void run() {
        // This closes dialog 3 and shows only a toast; no track info dialog opens.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
