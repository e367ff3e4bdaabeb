/*
 * Runnable that ends a failed lookup on Audio113410 without touching any trackInfo field or
 * opening dialog 2.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports with a toast that no track info could be obtained.
 */
final class Audio113410TrackInfoFailedTask implements Runnable
{
	/**
	 * Also serves as the Context for the toast.
	 */
	final Audio113410 owner;

	Audio113410TrackInfoFailedTask(final Audio113410 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
