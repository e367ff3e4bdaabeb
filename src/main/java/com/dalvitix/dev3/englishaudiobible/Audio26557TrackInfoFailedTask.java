package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio26557TrackInfoFailedTask
implements Runnable
{
    final Audio26557  outer;

    Audio26557TrackInfoFailedTask(Audio26557 audio26557)
    {
        super();
        
        this.outer = audio26557;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
