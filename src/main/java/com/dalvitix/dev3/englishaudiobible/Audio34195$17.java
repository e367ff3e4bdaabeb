package com.dalvitix.dev3.englishaudiobible;

/**
 * Shows track info from media metadata. With no metadata, artist, album and year are blank, but
 * the dialog still opens.
 */
final class Audio34195$17 implements MetadataCallback {
	final Audio34195 audio;

	final AudioItem item;

	Audio34195$17 (final Audio34195 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		audio.removeDialog(3);
		audio.dismissProgress();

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
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		// Fields are set and views refreshed before showDialog(2), so the dialog opens with them.
		audio.showingTrackInfo = true;

		audio.updateTrackInfoLayout();

		audio.showDialog(2);

		Analytics.trackEvent("Audio",
				"Show Track Info",
				"MediaMetadata");
	}
}
