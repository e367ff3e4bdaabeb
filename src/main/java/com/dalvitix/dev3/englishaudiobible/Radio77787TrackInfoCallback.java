/*
 * Takes the TrackMetadata looked up for one AudioItem on the Radio77787 screen, turns it into the
 * screen's track info fields and then opens dialog 2. It clears trackInfoTask and pendingItem so
 * the screen no longer sees a lookup in progress, and it logs under the Radio category rather than
 * Podcast.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Show track info after the current meta data has been retrieved.
 */
final class Radio77787TrackInfoCallback implements MetadataCallback {
	final Radio77787 radio;
	final AudioItem item;

	Radio77787TrackInfoCallback(final Radio77787 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata trackMetaData) {
		// Dismiss the loading dialog
		radio.removeDialog(3);
		// The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
		radio.trackInfoTask = null;
		radio.pendingItem = null;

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

		// Show the track info
		radio.showingTrackInfo = true;
		// All track info fields are set before showDialog(2), so the dialog reads current values.
		radio.showDialog(2);

		// Labelled MediaMetadata even when trackMetaData was null.
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
