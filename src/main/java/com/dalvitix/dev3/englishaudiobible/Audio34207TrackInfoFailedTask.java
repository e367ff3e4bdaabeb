/*
 * Failure path of an Audio34207 track info lookup. The user sees only a long toast, and no
 * trackInfo field, infoTask or pendingItem changes.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a toast instead of the track info dialog.
 */
final class Audio34207TrackInfoFailedTask implements Runnable
{
    final Audio34207 audio;

    Audio34207TrackInfoFailedTask(final Audio34207 activity)
    {
        audio = activity;
    }

    @Override
    public final void run()
    {
        audio.removeDialog( 3 );
        // Toast.makeText needs a Looper thread, so this must run on the UI thread.
        Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
