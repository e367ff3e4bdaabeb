/*
 * Runnable for a request that has no item. The info fields and dialog 2 are left alone, and the
 * failure is shown as a long toast.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that no track info could be fetched.
 */
final class Audio26576TrackInfoFailedTask implements Runnable {
    final Audio26576 audio;

    Audio26576TrackInfoFailedTask(Audio26576 audio)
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
