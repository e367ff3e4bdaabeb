/*
 * Finishes a metadata lookup for one Audio114169 item. It clears trackInfoTask and
 * gettingTrackInfoItem and copies the title and description from the item and the artist, album
 * and year from the metadata into the activity. It then empties trackInfoShoutcast and opens
 * dialog 2 with showingTrackInfo set.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114169TrackInfoCallback implements MetadataCallback {
	final Audio114169 owner;
	final AudioItem item;

	Audio114169TrackInfoCallback(final Audio114169 instance, final AudioItem val) {
		owner = instance;
		item = val;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		// Closes dialog 3 before showing dialog 2 with the new track info.
		owner.removeDialog(3);
		// The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
		owner.trackInfoTask = null;
		owner.gettingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// Null metadata still opens the dialog, with artist, album and year blank rather than
		// null.
		if (metadata != null) {
			// Copied as given; a null value inside the metadata is not replaced.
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
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
