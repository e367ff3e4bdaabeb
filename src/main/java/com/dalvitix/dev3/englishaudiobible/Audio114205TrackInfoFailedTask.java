package com.dalvitix.dev3.englishaudiobible;

import android.widget.Toast;

final class Audio114205TrackInfoFailedTask implements Runnable {
	final Audio114205 this$0;

	Audio114205TrackInfoFailedTask(Audio114205 activity) {
		this.this$0 = activity;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
		return;
	}
}
