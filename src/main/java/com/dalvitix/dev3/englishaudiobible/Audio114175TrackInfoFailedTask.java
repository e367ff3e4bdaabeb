package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user that track info is unavailable.
 */
final class Audio114175TrackInfoFailedTask implements Runnable {
	final Audio114175 this$0;
	Audio114175TrackInfoFailedTask(Audio114175 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
