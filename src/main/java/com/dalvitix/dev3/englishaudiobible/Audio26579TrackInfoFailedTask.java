/*
 * Runnable that ends a track-info lookup on an Audio26579 activity when nothing can be shown,
 * leaving the info fields untouched.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio26579TrackInfoFailedTask
implements Runnable {

    Audio26579TrackInfoFailedTask(Audio26579 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed without showing track info.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

	final Audio26579 outer;

}
