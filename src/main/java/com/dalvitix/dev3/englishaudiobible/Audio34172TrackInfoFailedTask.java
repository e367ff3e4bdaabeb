package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio34172TrackInfoFailedTask implements Runnable {
    final Audio34172 this$0;

    Audio34172TrackInfoFailedTask(Audio34172 audio34172) {
        this$0 = audio34172;
    }


    @Override
    public final void run() {
        // Only closes dialog 3 and shows a message. No track-info fields change.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
