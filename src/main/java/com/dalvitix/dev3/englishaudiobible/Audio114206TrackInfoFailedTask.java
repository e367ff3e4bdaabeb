/*
 * A Runnable that ends a failed Audio114206 track info lookup by removing dialog 3 and showing a
 * long toast, without opening the info dialog.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio114206TrackInfoFailedTask implements Runnable {
    final Audio114206 outer;

    Audio114206TrackInfoFailedTask(Audio114206 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The activity is the Toast context, so it must still be alive when this runs.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
