/*
 * Runnable that closes Audio26557's progress dialog 3 and shows the unable_to_get_track_info
 * toast; no track-info field changes.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio26557TrackInfoFailedTask
implements Runnable
{
    final Audio26557  outer;

    Audio26557TrackInfoFailedTask(Audio26557 audio)
    {
        super();
        
        this.outer = audio;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        // 1 is the int value of Toast.LENGTH_LONG, so this is a long toast.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
