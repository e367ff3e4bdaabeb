/*
 * Runnable for a lookup on Audio113935 that yields no track info. It leaves every trackInfo field
 * and dialog 2 alone.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio113935TrackInfoFailedTask implements Runnable
{		
	final Audio113935 owner;
	Audio113935TrackInfoFailedTask(Audio113935 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run() 
	{
		// Removes dialog 3 and shows a toast; the owner serves as the Toast's Context.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
