package com.dalvitix.dev3.englishaudiobible;

/**
 * Shows meta data info
 */
final class Audio113953$17 implements MetadataCallback {

	final Audio113953 owner;
	final AudioItem item;

	Audio113953$17(Audio113953 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		// Old values are reset, then every field is filled before applyTrackInfoViews reads them.
		owner.removeDialog(3);
		owner.resetTrackInfo();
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
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfoViews();

		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);

		Analytics.track("Audio", "Show Track Info", "MediaMetadata");
	}
}
