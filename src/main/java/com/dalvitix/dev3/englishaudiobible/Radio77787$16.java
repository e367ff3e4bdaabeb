package com.dalvitix.dev3.englishaudiobible;

/**
 * Show track info after the current meta data has been retrieved.
 */
final class Radio77787$16 implements MetadataCallback {
	final Radio77787 radio;
	final AudioItem item;

	Radio77787$16(final Radio77787 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata trackMetaData) {
		// Dismiss the loading dialog
		radio.removeDialog(3);
		Radio77787.access$4300(radio);

		// Get the song title
		radio.trackInfoTitle = item.title;

		// Set the artist, album, and year
		if ( trackMetaData != null ) {
			radio.trackInfoArtist = trackMetaData.artist;
			radio.trackInfoAlbum = trackMetaData.album;
			radio.trackInfoYear = trackMetaData.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Always cleared, whether or not metadata arrived.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio77787.access$4100(radio);

		// Show the track info
		radio.showingTrackInfo = true;
		// All track info fields are set before showDialog(2), so the dialog reads current values.
		Radio77787.access$4500(radio);
		radio.showDialog(2);

		Analytics.sendEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
