/*
 * Finishes a metadata fetch for one Audio34184 item. Dialog 3 goes, pendingTask and pendingItem
 * are cleared, the fields are filled from the item and the metadata, and dialog 2 opens.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34184TrackInfoCallback implements MetadataCallback {

	final Audio34184 owner;
	final AudioItem item;

	Audio34184TrackInfoCallback(Audio34184 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.trackInfoTitle = item.title;
		// With no metadata, artist, album and year become empty strings, so they are never left
		// null.
		if(trackmetadata != null) {
			owner.trackInfoArtist = trackmetadata.artist;
			owner.trackInfoAlbum = trackmetadata.album;
			owner.trackInfoYear = trackmetadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always cleared; this path has no shoutcast information.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.pendingItem = null;
		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		// All fields are set before this call, because dialog 2 is filled from them.
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
