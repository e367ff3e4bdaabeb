/*
 * Runnable holding one Audio114168 activity; running it ends a track-info request with a toast
 * instead of a dialog.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio114168TrackInfoFailedTask implements Runnable {
    final Audio114168 owner;
    
	Audio114168TrackInfoFailedTask(Audio114168 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Closes dialog 3 first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
