/*
 * onMetadata closes dialog 3 and clears trackInfoTask and gettingTrackInfo. It takes title and
 * description from the item, and artist, album and year from the metadata or as blanks. It then
 * clears the shoutcast field, sets showingTrackInfo, opens dialog 2 and logs the MediaMetadata
 * event.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Fills the owner's track info fields from the metadata.
 */
final class Audio113951TrackInfoCallback implements MetadataCallback {
	final Audio113951 owner;
	final AudioItem item;

	Audio113951TrackInfoCallback(Audio113951 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata meta) {
				owner.removeDialog(3);
				// The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
				owner.trackInfoTask = null;
				owner.gettingTrackInfo = null;
				owner.trackInfoTitle = item.title;
				// With null metadata, artist, album and year are blanked so values from a previous
				// track do not linger.
				if (meta != null) {
					owner.trackInfoArtist = meta.artist;
					owner.trackInfoAlbum = meta.album;
					owner.trackInfoYear = meta.year;
				} else {
					owner.trackInfoArtist = "";
					owner.trackInfoAlbum = "";
					owner.trackInfoYear = "";
				}
				owner.trackInfoShoutcast = "";
				owner.trackInfoDescription = item.description;

				owner.showingTrackInfo = true;

				// Shown only after every field above is set, so no stale value appears.
				owner.showDialog(2);

				Analytics.trackEvent("Audio",
						"Show Track Info",
						"MediaMetadata");
	}

}
