package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio114183TrackInfoFailedTask implements Runnable
{

	final Audio114183 this$0;

	Audio114183TrackInfoFailedTask(Audio114183 this$0)
	{
		super();
		this.this$0 = this$0;
	}

	public final void run()
	{
		this$0.removeDialog(3);
		// Uses the activity as the Context for the Toast.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
