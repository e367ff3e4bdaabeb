package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio34183TrackInfoFailedTask implements Runnable {
	final Audio34183 this$0;

	Audio34183TrackInfoFailedTask(Audio34183 audio34183) {
		this.this$0 = audio34183;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Dismisses dialog 3 first; 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
