/*
 * Turns a finished metadata read into the Audio113941 track info dialog. It closes dialog 3 and
 * clears the running lookup. It then copies the item's title and description, and any metadata,
 * into the screen's fields before opening dialog 2.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113941TrackInfoCallback implements MetadataCallback {

	final Audio113941 owner;
	final AudioItem item;

	Audio113941TrackInfoCallback(Audio113941 main, AudioItem audioItem) {
		owner = main;
		item = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {

		// Dialog 3 is removed and the lookup cleared before the fields change.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingItem = null;

		owner.trackInfoTitle = item.title;

		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			// With no metadata these are blanked rather than keeping the previous track's values.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		// The shoutcast section is always left blank on this path.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.showingTrackInfo = true;

		owner.showDialog(2);

		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
