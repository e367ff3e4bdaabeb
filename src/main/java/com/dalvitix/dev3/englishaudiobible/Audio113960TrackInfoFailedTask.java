/*
 * Runnable that ends a failed Audio113960 lookup by closing dialog 3 and toasting the
 * unable_to_get_track_info message; no track field changes.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio113960TrackInfoFailedTask implements Runnable {
    final Audio113960 owner;

    Audio113960TrackInfoFailedTask(final Audio113960 audio) {
        owner = audio;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        // Toast needs a Looper thread, so this must run on the UI thread.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
