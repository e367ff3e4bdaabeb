/*
 * Handles the end of a media-metadata lookup for one item. It closes dialog 3, clears the pending
 * lookup state and fills the activity's trackInfo fields from the item and any metadata. It then
 * opens dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Shows track info from media metadata. With no metadata, artist, album and year are blank, but
 * the dialog still opens.
 */
final class Audio34195TrackInfoCallback implements MetadataCallback {
	final Audio34195 audio;

	final AudioItem item;

	Audio34195TrackInfoCallback (final Audio34195 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		audio.removeDialog(3);
		// The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
		audio.trackInfoTask = null;
		audio.gettingTrackInfoItem = null;

		audio.trackInfoTitle = item.title;
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Cleared on every call, so a shoutcast value left from an earlier display never appears
		// with this item's details.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Fields are set before showDialog(2), so the dialog opens with them.
		audio.showingTrackInfo = true;

		audio.showDialog(2);

		Analytics.trackEvent("Audio",
				"Show Track Info",
				"MediaMetadata");
	}
}
