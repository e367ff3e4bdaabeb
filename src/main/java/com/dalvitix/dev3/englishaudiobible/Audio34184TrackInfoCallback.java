package com.dalvitix.dev3.englishaudiobible;

final class Audio34184TrackInfoCallback implements MetadataCallback {

	final Audio34184 this$0;
	final AudioItem item;

	Audio34184TrackInfoCallback(Audio34184 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		this$0.trackInfoTitle = item.title;
		// With no metadata, artist, album and year become empty strings, so they are never left
		// null.
		if(trackmetadata != null) {
			this$0.trackInfoArtist = trackmetadata.artist;
			this$0.trackInfoAlbum = trackmetadata.album;
			this$0.trackInfoYear = trackmetadata.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Always cleared; this path has no shoutcast information.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.pendingItem = null;
		this$0.showingTrackInfo = true;
		this$0.trackInfoScrollY = 0;
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
