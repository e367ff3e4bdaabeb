package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio26580TrackInfoFailedTask implements Runnable
{
    final Audio26580 this$0;

    Audio26580TrackInfoFailedTask(Audio26580 audio)
    {
        this.this$0 = audio;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is closed and no track info is shown.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
