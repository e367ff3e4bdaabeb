package com.dalvitix.dev3.englishaudiobible;

final class TrackInfoResultListener implements TrackInfoLoader.ResultListener {
	final AudioItem item;
	final Audio114185 owner;

	TrackInfoResultListener(Audio114185 audio114185, AudioItem audioItem) {
		this.owner = audio114185;
		this.item = audioItem;
	}

	@Override
	public final void onResult(TrackResult result) {
		owner.onTrackInfoResult(item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only these two codes keep the html in owner.lastBadHtml; other errors are ignored.
		if ((errorCode == -3) || (errorCode == -1)) {
			owner.lastBadHtml = html;
		}
	}
}
