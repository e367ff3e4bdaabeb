/*
 * Runnable for Audio114202 that ends a failed lookup by dismissing dialog 3 and showing a toast.
 * metadataTask, pendingItem and the trackInfo fields stay unchanged.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

/**
 * Used when no track info can be obtained at all: no dialog is shown, only a message.
 */
final class Audio114202TrackInfoFailedTask implements java.lang.Runnable {
    final Audio114202 outer;
    
    Audio114202TrackInfoFailedTask(Audio114202 outer) {
        super();
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
        return;
    }
}
