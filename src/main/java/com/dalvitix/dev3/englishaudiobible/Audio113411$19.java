/*
 * Runnable bound to an Audio113411 instance that removes one of its dialogs and shows the
 * unable_to_get_track_info string as a toast.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio113411$19 implements Runnable
{
	final Audio113411 this$0;

	Audio113411$19(Audio113411 audio113411)
	{
		this$0 = audio113411;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
