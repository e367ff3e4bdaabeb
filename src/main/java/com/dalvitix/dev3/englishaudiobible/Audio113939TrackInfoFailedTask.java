/*
 * Runnable bound to one Audio113939, which it uses both to remove dialog 3 and as the Context for
 * the error toast.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

/** Closes the dialog and tells the user the track info could not be read. */
final class Audio113939TrackInfoFailedTask implements Runnable {
	
	Audio113939TrackInfoFailedTask(final Audio113939 pOwner) {
		// Fixed at construction, so the task always acts on the screen that created it.
		owner = pOwner;
	}

	@Override
	public final void run() {
        // Unlike the other error path, this opens no track info dialog, only a long toast.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	/** The component Audio113939. */
	private final Audio113939 owner;
}
