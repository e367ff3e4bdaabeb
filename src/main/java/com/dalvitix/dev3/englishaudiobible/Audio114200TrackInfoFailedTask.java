package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio114200TrackInfoFailedTask implements Runnable
{
	final Audio114200 this$0;
	
	Audio114200TrackInfoFailedTask(Audio114200 audio114200)
	{
		this$0=audio114200;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Only the dialog is removed and a long toast shown. No track info dialog opens.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
