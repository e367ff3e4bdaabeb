/*
 * Copies a MetadataCallback result for one AudioItem into Audio113953's track-info fields and
 * opens dialog 2. The title and description always come from the item. Artist, album and year come
 * from the metadata, or are blanked when none arrived.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Shows meta data info
 */
final class Audio113953TrackInfoCallback implements MetadataCallback {

	final Audio113953 owner;
	final AudioItem item;

	Audio113953TrackInfoCallback(Audio113953 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// The pending lookup is cleared, then every field is filled before dialog 2 shows them.
		owner.removeDialog(3);
		// The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;

		// Did we get meta data?
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// MediaMetadata has no shoutcast text, so this field is always blanked on this path.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.showingTrackInfo = true;
		owner.showDialog(2);

		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
