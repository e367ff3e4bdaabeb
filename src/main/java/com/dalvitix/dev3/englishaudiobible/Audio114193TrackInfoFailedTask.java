/*
 * Runnable for when no track info can be shown at all: it dismisses dialog 3 on Audio114193 and
 * shows a long toast instead of dialog 2.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio114193TrackInfoFailedTask implements Runnable
{
    final Audio114193 audio;

    Audio114193TrackInfoFailedTask(Audio114193 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Only the pending dialog is removed; the track info fields are left untouched.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
