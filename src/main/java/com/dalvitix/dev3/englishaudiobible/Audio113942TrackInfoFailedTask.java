/*
 * Runnable that ends an Audio113942 track info attempt with an error message in place of the info
 * dialog.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

/**
 * Replaces dialog 3 with a long toast. audio serves as the Toast Context.
 */
final class Audio113942TrackInfoFailedTask implements Runnable
{
    final Audio113942 audio;

    Audio113942TrackInfoFailedTask(final Audio113942 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
