/*
 * Runs on the failure branch of a track info lookup for one AudioItem. It writes the Podcast18298
 * screen's shared track info fields, refreshes the track list and opens dialog 2, and it logs the
 * event under a label that sets it apart from the metadata callback.
 */
package com.dalvitix.dev3.englishaudiobible;

// Show the best available metadata from the playlist if there is an error
final class Podcast18298TrackInfoErrorTask implements Runnable {
	final Podcast18298 owner;
	final AudioItem audioItem;

	Podcast18298TrackInfoErrorTask(Podcast18298 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	/**
	 * Fallback for a failed metadata load: only the playlist's title and description are shown,
	 * and artist, album and year are always blank.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.updateTrackList();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
