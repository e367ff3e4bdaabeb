/*
 * Receives the outcome of a TrackInfoLoader request for one selected item and routes it back to
 * its Audio34189 owner. A result goes to showTrackInfo, while an error only records the returned
 * HTML.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Handles the result returned by the Audio34189 class's TrackInfoLoader.
 */
final class Audio34189TrackDownloadListener implements TrackInfoLoader.ResultListener {
	/**
	 * The Audio34189 class on which we show the result.
	 */
	private final Audio34189 owner;
	
	/**
	 * The AudioItem that the user selected.
	 */
	private final AudioItem item;
	
	Audio34189TrackDownloadListener(Audio34189 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/* Used in the case that we have a track info result. */
	@Override public final void onResult(ShoutcastMetadata result) {
		// The item is passed along so the owner can pair the result with the user's selection.
		owner.showTrackInfo(item, result);
	}

	/* Used in the case of an error. */
	@Override public final void onError(String html, int response) {
		// Only responses -3 and -1 keep the HTML on the owner. Any other error code is dropped,
		// and nothing is shown.
		if (response == -3 || response == -1)
			owner.lastBadHtml = html;
	}
	
}
