package com.dalvitix.dev3.englishaudiobible;

// Provide callbacks for when track info is loaded.

final class Podcast18298$15 implements TrackInfoLoader.ResultListener {
	final Podcast18298 owner;
	final AudioItem audioItem;

	Podcast18298$15(Podcast18298 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}


	@Override
	public final void onTrackInfo(TrackResult trackResult) {
		owner.loadTrackInfo(audioItem, trackResult);		// <-------- callback
	}

	/**
	 * Only codes -3 and -1 overwrite lastBadHtml. Other responses leave the earlier value in
	 * place.
	 */
	@Override
	public final void onResponse(String result, int responseCode) {
		// keep the raw result for the error codes -3 and -1
		if (responseCode == -3
				|| responseCode == -1
			) {
			owner.lastBadHtml = result;
		}
	}
}
