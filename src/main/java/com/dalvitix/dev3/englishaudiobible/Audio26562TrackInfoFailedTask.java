/*
 * Runnable for the failure outcome that closes dialog 3 and shows a toast, writing no track info
 * fields and not opening dialog 2.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio26562TrackInfoFailedTask
			implements Runnable {

		final Audio26562 owner;

		Audio26562TrackInfoFailedTask(Audio26562 audio) {
			owner = audio;
		}

		@Override
		public final void run()
		{
			owner.removeDialog(3);
			// A duration of 1 is Toast.LENGTH_LONG.
			Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
		}
	}
