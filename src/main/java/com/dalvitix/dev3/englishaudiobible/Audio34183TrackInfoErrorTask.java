/*
 * Mirrors Audio34183TrackInfoCallback with null metadata and clears the same fetch state and
 * fields, so dialog 2 looks identical either way.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Fallback when metadata cannot be read: the same dialog, with only title and description filled.
 */
final class Audio34183TrackInfoErrorTask implements Runnable {
	final Audio34183 owner;

	Audio34183TrackInfoErrorTask(Audio34183 audio, AudioItem audioitem) {
		this.owner = audio;
		this.item = audioitem;
	}

	final AudioItem item;

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		// The scroll position is reset before the text fields are replaced. The order does not
		// matter, because showDialog comes last.
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.pendingTrackItem = null;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		// Its own label keeps this fallback apart from the MediaMetadata path in analytics.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
