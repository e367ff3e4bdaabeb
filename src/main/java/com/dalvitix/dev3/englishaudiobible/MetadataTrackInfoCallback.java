package com.dalvitix.dev3.englishaudiobible;

final class MetadataTrackInfoCallback implements MetadataCallback {

	final Audio113941 owner;
	final AudioItem item;

	MetadataTrackInfoCallback(Audio113941 main, AudioItem audioItem) {
		owner = main;
		item = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {

		// Dialog 3 is removed and receivers unregistered before the fields change; they are
		// re-registered just before dialog 2 is shown.
		owner.removeDialog(3);
		owner.unregisterBroadcastReceivers();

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

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.dismissTrackInfo();
		owner.showingTrackInfo = true;

		owner.registerBroadcastReceivers();

		owner.showDialog(2);

		Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
