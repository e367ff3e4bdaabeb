/*
 * Each instance holds the Audio26553 screen and the one AudioItem that was asked about. onResult
 * can then pair the fetched ShoutcastMetadata with that item when it calls showTrackInfo.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Passes fetched track info to Audio26553.
 */
final class Audio26553TrackDownloadListener implements TrackInfoLoader.ResultListener {
	final Audio26553 outer;
	final AudioItem item;
	Audio26553TrackDownloadListener(Audio26553 _outer, AudioItem _item) {
		outer = _outer; item = _item;
	}
	@Override
	public final void onResult(ShoutcastMetadata result) { outer.showTrackInfo(item, result); }
	/** For error codes -3 and -1, keep the message for later */
	@Override
	public final void onError(String errorMessage, int result) {
		// Only these two codes store the message in lastBadHtml; all other codes are ignored.
		if (result == -3 ||
			result == -1) {
			outer.lastBadHtml = errorMessage;
		}
	}
}
