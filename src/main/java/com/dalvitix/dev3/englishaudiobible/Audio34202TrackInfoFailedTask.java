/*
 * Runnable for a failed track info lookup: it removes dialog 3 and reports the failure by toast,
 * without touching any track field.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio34202TrackInfoFailedTask
	implements Runnable
{

	Audio34202TrackInfoFailedTask(Audio34202 audio)
	{
		owner = audio;
	}

	final Audio34202 owner;

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Closes dialog 3, then shows the failure; a duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
