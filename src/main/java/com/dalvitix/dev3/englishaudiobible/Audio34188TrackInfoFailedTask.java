package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

// Tells the user that the track info could not be retrieved
final class Audio34188TrackInfoFailedTask implements Runnable {
    final Audio34188 this$0;

    Audio34188TrackInfoFailedTask(Audio34188 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
