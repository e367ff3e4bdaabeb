/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

	final class Audio26581TrackInfoFailedTask implements Runnable {
		final Audio26581 outer;

		Audio26581TrackInfoFailedTask(Audio26581 activity) {
			outer = activity;
		}

		@Override
		public final void run() {
			// Only dismisses dialog 3 and shows a toast; no track info fields change.
			outer.removeDialog(3);
			
			// The activity itself is the toast's context.
			Toast.makeText(outer, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}
