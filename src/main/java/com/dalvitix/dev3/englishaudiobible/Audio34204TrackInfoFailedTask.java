/*
 * Runnable for a lookup that failed outright: no track fields are set and dialog 2 is not shown,
 * only the unable_to_get_track_info toast.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio34204TrackInfoFailedTask implements Runnable
{
	final Audio34204 owner;

	Audio34204TrackInfoFailedTask(Audio34204 audio)
	{
		owner = audio;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 and shows a long toast instead of the track info.
		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
