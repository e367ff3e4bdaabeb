/*
 * Receives the result of a track info lookup and shows the track info dialog: it closes dialog 3,
 * stops the lookup, takes the title and description from the item and artist, album and year from
 * the metadata, then rebuilds the message and logs an analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class TrackMetadataCallback implements MetadataCallback {
	final Audio34179 owner;
	final AudioItem item;
	
	TrackMetadataCallback(Audio34179 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override public final void onMetadata(TrackMetadata metadata) {
		// 3 is the "getting info" dialog, 2 the track info dialog
		owner.removeDialog(3);
		owner.cancelTrackInfoLookup();
		owner.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year blank, so the dialog still opens with the
		// title and description.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.generateTrackInfoMessage();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfo();
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info",
				"MediaMetadata");
	}
}
