/*
 * Runnable that reports a failed track-info lookup by closing dialog 3 and showing a long toast.
 * Unlike the error task, it sets no track-info fields and opens no dialog.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be obtained.
 */
final class Audio34189TrackInfoFailedTask implements Runnable{
	/**
	 * The Audio34189 class on which we show the result.
	 */
	private final Audio34189 owner;

	Audio34189TrackInfoFailedTask(Audio34189 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {

		// Dialog 3 is dismissed before the toast, which uses the owner as its context.
		owner.removeDialog(3);

		Toast.makeText(
			owner,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}

}
