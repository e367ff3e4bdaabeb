/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio114177TrackInfoFailedTask implements Runnable 
{
	final Audio114177 owner;
	
	Audio114177TrackInfoFailedTask (Audio114177 aOwner) 
	{
		owner = aOwner;
	}

	@Override public final void run() 
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
