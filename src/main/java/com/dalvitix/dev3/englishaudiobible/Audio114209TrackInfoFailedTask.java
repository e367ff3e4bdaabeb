/*
 * Holds only its Audio114209 screen, which run uses both to remove dialog 3 and as the toast's
 * Context, so the screen must still be alive when this runs.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports failure with a toast instead of the info dialog.
 */
final class Audio114209TrackInfoFailedTask implements Runnable {
	
	final Audio114209 outer;

	Audio114209TrackInfoFailedTask(Audio114209 outer)
	{
		this.outer = outer;
	}
	
	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
