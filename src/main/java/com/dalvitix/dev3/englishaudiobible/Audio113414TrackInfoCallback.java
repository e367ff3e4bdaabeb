/*
 * Ends a metadata lookup on Audio113414 by nulling infoTask and pendingItem, filling the trackInfo
 * fields from the item and the metadata, opening dialog 2 and logging a MediaMetadata event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113414TrackInfoCallback implements MetadataCallback {
	final Audio113414 outer;
	final AudioItem item;

	Audio113414TrackInfoCallback(final Audio113414 audio, final AudioItem audioitem) {
		super();
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		// Dialog 3 is dismissed before any field changes, so it is never left open under dialog 2.
		outer.removeDialog(3);
		// Both owner fields are nulled before the dialog opens, so later code sees them empty.
		outer.infoTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		// With no metadata, artist, album and year are blanked, and the Shoutcast field is always
		// cleared. All track-info fields are set before showDialog(2) is called.
		if (metadata != null) {
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
