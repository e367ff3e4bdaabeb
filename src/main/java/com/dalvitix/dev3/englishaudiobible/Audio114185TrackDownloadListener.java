/*
 * Relays the TrackInfoLoader outcome for one AudioItem to Audio114185; each result is passed to
 * showTrackInfo together with the stored item.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114185TrackDownloadListener implements TrackInfoLoader.ResultListener {
	final AudioItem item;
	final Audio114185 owner;

	Audio114185TrackDownloadListener(Audio114185 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onResult(ShoutcastMetadata result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only these two codes keep the html in owner.lastBadUrl; other errors are ignored.
		if ((errorCode == -3) || (errorCode == -1)) {
			owner.lastBadUrl = html;
		}
	}
}
