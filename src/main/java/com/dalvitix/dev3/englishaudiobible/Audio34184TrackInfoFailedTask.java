package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio34184TrackInfoFailedTask implements Runnable {

	final Audio34184 this$0;

	Audio34184TrackInfoFailedTask(Audio34184 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. No track-info fields change here.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
