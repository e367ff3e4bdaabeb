package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class UnableToGetTrackInfo implements Runnable {
    final Audio114206 outer;

    UnableToGetTrackInfo(Audio114206 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The activity is the Toast context, so it must still be alive when this runs.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
