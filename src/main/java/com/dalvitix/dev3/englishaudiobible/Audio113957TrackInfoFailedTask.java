/*
 * Runnable for a failed track info lookup on Audio113957. It closes dialog 3 and shows the
 * unable_to_get_track_info toast, changing no track field and not opening dialog 2.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio113957TrackInfoFailedTask implements Runnable {
    final Audio113957 outer;

    Audio113957TrackInfoFailedTask(Audio113957 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Dialog 3 is closed first; the duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
