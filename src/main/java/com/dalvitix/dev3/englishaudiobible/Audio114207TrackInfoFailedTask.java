package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio114207TrackInfoFailedTask implements Runnable {
    final Audio114207 this$0;

    Audio114207TrackInfoFailedTask(Audio114207 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
