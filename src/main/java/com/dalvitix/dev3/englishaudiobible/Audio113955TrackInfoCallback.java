/*
 * Completes a metadata lookup for one AudioItem on Audio113955. It closes dialog 3, clears the
 * pending task and item, and writes the title, artist, album, year, shoutcast and description into
 * the activity's track info fields. It then marks showingTrackInfo and opens dialog 2, so every
 * field is set before showDialog(2) is called.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * This fills the track info fields for one item from its metadata and shows the info dialog.
 */
final class Audio113955TrackInfoCallback implements MetadataCallback {
	private final Audio113955 audio;
	private final AudioItem item;

	Audio113955TrackInfoCallback(Audio113955 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		audio.removeDialog(3);
		// The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		// Null metadata still shows the dialog, with blank artist, album and year.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// TrackMetadata carries no shoutcast value, so this field is blanked on every call of this
		// path.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		// The last label tells analytics which path showed the info.
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
