/*
 * Runnable that ends a failed track info request: it clears the pending loader and item, swaps
 * dialog 3 for dialog 2, and logs the error source to analytics.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Shows the same info dialog as when metadata loads, but uses only the item's title and
 * description and leaves the other fields blank.
 */
final class Audio113963TrackInfoErrorTask implements Runnable {
	final Audio113963 audio;
	final AudioItem item;

	Audio113963TrackInfoErrorTask(Audio113963 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Scroll is reset before the fields are filled here, not after as in the metadata
		// callback; the final state is the same either way.
		this.audio.removeDialog(3);
		this.audio.pendingLoader = null;
		this.audio.trackInfoScrollY = 0;
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.pendingItem = null;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
