/*
 * Runnable that ends a failed track info request for the activity without touching its trackInfo
 * fields or pending state.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast in place of the track info.
 */
final class Audio34177TrackInfoFailedTask implements Runnable
{
	final Audio34177 owner;

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio34177TrackInfoFailedTask(Audio34177 audio)
	{
		owner = audio;
	}
}
