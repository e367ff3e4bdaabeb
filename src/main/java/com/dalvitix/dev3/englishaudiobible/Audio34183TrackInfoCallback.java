/*
 * Completes a metadata fetch for one Audio34183 item by writing the track info fields and opening
 * dialog 2, whether or not metadata was found; the item supplies the title and description either
 * way.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34183TrackInfoCallback implements MetadataCallback {
	final Audio34183 owner;

	Audio34183TrackInfoCallback(Audio34183 audio, AudioItem audioitem) {
		this.owner = audio;
		this.item = audioitem;
	}

	final AudioItem item;

	/**
	 * Replaces dialog 3 with dialog 2 and fills the track info fields from the metadata.
	 */
	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
		owner.removeDialog(3);
		// trackInfoTask, and pendingTrackItem below, are both cleared, so the activity sees no
		// fetch in progress once the dialog opens.
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if (trackmetadata != null) {
			owner.trackInfoArtist = trackmetadata.artist;
			owner.trackInfoAlbum = trackmetadata.album;
			owner.trackInfoYear = trackmetadata.year;
		} else {
			// Without metadata, artist, album and year are blank rather than null.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.pendingTrackItem = null;
		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
