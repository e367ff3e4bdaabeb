package com.dalvitix.dev3.englishaudiobible;

final class Audio34183TrackInfoCallback implements MetadataCallback {
	final Audio34183 this$0;

	Audio34183TrackInfoCallback(Audio34183 audio34183, AudioItem audioitem) {
		this.this$0 = audio34183;
		this.val$item = audioitem;
	}

	final AudioItem val$item;

	/**
	 * Replaces dialog 3 with dialog 2 and fills the track info fields from the metadata.
	 */
	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = val$item.title;
		if (trackmetadata != null) {
			this$0.trackInfoArtist = trackmetadata.artist;
			this$0.trackInfoAlbum = trackmetadata.album;
			this$0.trackInfoYear = trackmetadata.year;
		} else {
			// Without metadata, artist, album and year are blank rather than null.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.pendingTrackItem = null;
		this$0.showingTrackInfo = true;
		this$0.trackInfoScrollY = 0;
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
