/*
 * Runnable for a failed track info lookup on Audio26564. It leaves all trackInfo fields and the
 * pending lookup state as they are.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio26564TrackInfoFailedTask implements Runnable {
    final Audio26564 outer;

    Audio26564TrackInfoFailedTask(Audio26564 outer) {
      this.outer = outer;
    }

    @Override
    public final void run() {
      // Dismisses dialog 3, then reports failure with a long toast; no track info is shown.
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
