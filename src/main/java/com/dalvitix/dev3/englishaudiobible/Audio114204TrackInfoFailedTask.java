/*
 * Runnable for Audio114204 that ends a failed lookup. currentTask, pendingItem and the trackInfo
 * fields stay as they were, and only the toast reports the failure.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio114204TrackInfoFailedTask implements Runnable {
	
	final Audio114204 outer;
	
	Audio114204TrackInfoFailedTask(Audio114204 audio)
	{
		outer = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed and only a toast is shown; no track info dialog appears.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
