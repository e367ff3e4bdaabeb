/*
 * Completes a metadata lookup on Audio113413. It nulls pendingTask and pendingItem and copies the
 * item's title and description plus the metadata's artist, album and year into the owner's
 * trackInfo fields. It then opens dialog 2 and logs a MediaMetadata analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113413TrackInfoCallback implements MetadataCallback {
	
	final Audio113413 owner;
    final AudioItem item;

	Audio113413TrackInfoCallback(Audio113413 theOwner, AudioItem theItem) {
		super();
		owner = theOwner;
        item = theItem;
	}
	
	/**
	 * Dialog 3 is dismissed first and the lookup is no longer pending. A null result blanks artist, album
	 * and year so earlier values are not shown. Fields are set before dialog 2 is shown.
	 */
	@Override public final void onMetadata(TrackMetadata result) {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast text is always emptied on this path, with or without metadata.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
	
}
