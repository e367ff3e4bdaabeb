/*
 * Runnable holding one Audio114183 activity; it removes dialog 3 and shows a long toast saying
 * track info is unavailable.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio114183TrackInfoFailedTask implements Runnable
{

	final Audio114183 owner;

	Audio114183TrackInfoFailedTask(Audio114183 owner)
	{
		super();
		this.owner = owner;
	}

	public final void run()
	{
		owner.removeDialog(3);
		// Uses the activity as the Context for the Toast.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
