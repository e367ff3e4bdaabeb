package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio34211TrackInfoFailedTask implements Runnable {

    final Audio34211 this$0;

    Audio34211TrackInfoFailedTask(Audio34211 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed and the user only gets a toast. No track info dialog follows.
        this$0.removeDialog(3);
        Toast
                .makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
