/*
 * Runnable for a failed lookup on Audio26565 that closes dialog 3 and shows a long toast, writing
 * no track info fields and not opening dialog 2.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

	final class Audio26565TrackInfoFailedTask implements Runnable {

		Audio26565TrackInfoFailedTask(Audio26565 context) {
			activity = context;
		}

		private final Audio26565 activity;

		// Shown when the track info could not be retrieved.
		@Override
		public final void run() {
			activity.removeDialog(3);
			Toast.makeText(activity,
					R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}
