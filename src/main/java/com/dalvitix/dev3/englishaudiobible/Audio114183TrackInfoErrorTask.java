/*
 * Fallback runnable for an Audio114183 item whose metadata could not be read. It closes dialog 3,
 * writes the item's title and description with every other track-info field blank, sets
 * showingTrackInfo, opens dialog 2 and logs the AssetFileDescriptor label. pendingTask and
 * pendingItem stay as they are.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114183TrackInfoErrorTask implements Runnable {

	final Audio114183 owner;
	final AudioItem item;

	Audio114183TrackInfoErrorTask(Audio114183 owner, AudioItem audioitem) {
		this.owner = owner;
		item = audioitem;
	}

	/**
	 * Sets the same fields as the metadata callback, but artist, album and year are always blank.
	 */
	public final void run() {
		owner.removeDialog(3);
		// Here the layout is updated before the fields are set, and the views after.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
