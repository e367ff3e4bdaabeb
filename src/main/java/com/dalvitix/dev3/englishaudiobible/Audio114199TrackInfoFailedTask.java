package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio114199TrackInfoFailedTask
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio114199 this$0;

    Audio114199TrackInfoFailedTask(Audio114199 audio)
    {
        this$0 = audio;
    }
}
