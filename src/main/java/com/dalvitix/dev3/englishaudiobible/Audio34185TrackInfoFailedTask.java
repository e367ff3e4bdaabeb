package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio34185TrackInfoFailedTask
    implements Runnable
{

    final Audio34185 this$0;

    Audio34185TrackInfoFailedTask(Audio34185 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Toast duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
