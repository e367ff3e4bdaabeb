/*
 * Runnable for Audio114200 that ends a failed track info lookup with the unable_to_get_track_info
 * toast. It leaves every trackInfo field unchanged.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio114200TrackInfoFailedTask implements Runnable
{
	final Audio114200 owner;
	
	Audio114200TrackInfoFailedTask(Audio114200 audio)
	{
		owner=audio;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Only the dialog is removed and a long toast shown. No track info dialog opens.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
