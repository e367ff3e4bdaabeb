/*
 * Runnable that ends a failed Audio34192 track info lookup with a long toast and changes no track
 * info field.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio34192TrackInfoFailedTask implements Runnable {
	final Audio34192 activity;

	Audio34192TrackInfoFailedTask(Audio34192 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed here too before the long toast reports the failure.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
