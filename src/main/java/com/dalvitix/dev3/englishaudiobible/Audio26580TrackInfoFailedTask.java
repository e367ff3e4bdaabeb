/*
 * Runnable that ends a track-info lookup on an Audio26580 activity when nothing can be shown; it
 * holds no item and sets no info fields.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio26580TrackInfoFailedTask implements Runnable
{
    final Audio26580 owner;

    Audio26580TrackInfoFailedTask(Audio26580 audio)
    {
        this.owner = audio;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is closed and no track info is shown.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
