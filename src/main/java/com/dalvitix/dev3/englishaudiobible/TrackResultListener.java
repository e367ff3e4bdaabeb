package com.dalvitix.dev3.englishaudiobible;

final class TrackResultListener implements TrackInfoLoader.Listener {
	final Audio34192 activity;
	final AudioItem item;

	TrackResultListener(Audio34192 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo res) {
		activity.loadTrackInfo(item, res);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the returned HTML on the activity. Other error codes are
		// ignored.
		if (code == -3 || code == -1)
			activity.lastBadHtml = html;
	}
}
