/*
 * Runnable run when a lookup on Audio113412 gives no result. It reports the failure to the user
 * instead of opening dialog 2.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113412TrackInfoFailedTask implements Runnable {

    /**
     * Also the Context passed to Toast.makeText.
     */
    final Audio113412 owner;

    Audio113412TrackInfoFailedTask(Audio113412 owner) {
        this.owner = owner;
    }


    @Override
    public final void run() {
        // Only closes dialog 3 and shows a toast. The track info fields are left unchanged.
        owner.removeDialog(3);
        android.widget.Toast.makeText(owner, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
    }
}
