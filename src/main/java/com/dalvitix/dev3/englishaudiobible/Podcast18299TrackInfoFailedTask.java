package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Podcast18299TrackInfoFailedTask implements Runnable {
    final Podcast18299 this$0;

    Podcast18299TrackInfoFailedTask(Podcast18299 arg1) {
        this.this$0 = arg1;
    }

    /**
     * Closes dialog 3 and shows a long toast instead of any track info.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
