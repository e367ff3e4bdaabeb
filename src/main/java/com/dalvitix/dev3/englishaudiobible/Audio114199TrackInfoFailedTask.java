/*
 * A Runnable tied to one Audio114199: when run, it removes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio114199TrackInfoFailedTask
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio114199 owner;

    Audio114199TrackInfoFailedTask(Audio114199 audio)
    {
        owner = audio;
    }
}
