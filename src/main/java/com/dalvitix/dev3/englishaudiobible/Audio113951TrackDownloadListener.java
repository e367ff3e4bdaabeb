/*
 * Connects a track info lookup for one item to Audio113951. onResult calls showTrackInfo with the
 * stored item and the result, and onError may keep the HTML in lastBadHtml.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Passes results on to the owner.
 */
final class Audio113951TrackDownloadListener implements TrackInfoLoader.ResultListener {
	final Audio113951 owner;
	final AudioItem item;

	Audio113951TrackDownloadListener(Audio113951 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastMetadata result) {
		owner.showTrackInfo(item, result);
	}

	/**
	 * Only codes -3 and -1 keep the HTML on the owner; any other code is dropped.
	 */
	@Override
	public final void onError(String html, int displayResult) {
		if (displayResult == -3
				|| displayResult == -1) {
			owner.lastBadHtml = html;
		}

	}
}
