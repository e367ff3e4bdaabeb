/*
 * Ends a failed track info request: removing dialog 3 closes the progress dialog, and the long
 * toast is the only feedback the user gets.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast; the track fields are left unchanged.
 */
final class Audio113406TrackInfoFailedTask implements Runnable
{
    private final Audio113406 audio;

    Audio113406TrackInfoFailedTask(final Audio113406 p)
    {
        audio = p;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
