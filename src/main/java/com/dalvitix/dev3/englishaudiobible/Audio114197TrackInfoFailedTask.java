/*
 * Runnable for the Audio114197 failure case that leaves every trackInfo field, pendingTask and
 * pendingItem untouched and never opens the track info dialog.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio114197TrackInfoFailedTask implements Runnable
{
	final Audio114197 audio;

	Audio114197TrackInfoFailedTask(Audio114197 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		// Removes dialog 3 and shows a toast instead of the track info dialog.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
