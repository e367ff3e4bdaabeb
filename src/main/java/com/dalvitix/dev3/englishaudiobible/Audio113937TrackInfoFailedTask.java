/*
 * Runnable that takes dialog 3 off the Audio113937 screen and replaces it with a long error toast.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio113937TrackInfoFailedTask implements Runnable
{
    final Audio113937 audio;

    Audio113937TrackInfoFailedTask(final Audio113937 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        // removeDialog also drops the cached dialog instance, so a later showDialog(3) builds it
        // again from scratch.
        audio.removeDialog(3);
        // The Audio113937 instance serves as the Context that Toast.makeText requires.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
