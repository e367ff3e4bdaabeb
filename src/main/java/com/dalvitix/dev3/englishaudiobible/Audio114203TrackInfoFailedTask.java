/*
 * Runnable for Audio114203 that dismisses dialog 3 and shows a toast, leaving pendingTask,
 * pendingItem and the trackInfo fields as they were.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio114203TrackInfoFailedTask implements Runnable
{
	final Audio114203 owner;

	Audio114203TrackInfoFailedTask(Audio114203 audio)
	{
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
