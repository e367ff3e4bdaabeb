package com.dalvitix.dev3.englishaudiobible;

final class Audio114205TrackInfoCallback implements MetadataCallback {
	final Audio114205 this$0;
	final AudioItem val$track;

	Audio114205TrackInfoCallback(Audio114205 activity, AudioItem track) {
		this.this$0 = activity;
		this.val$track = track;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is removed before the track-info fields are filled and dialog 2 is shown.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.trackInfoTitle = this.val$track.title;
		// With no metadata, artist, album and year are set to empty strings so values from a
		// previous track are not shown.
		if (metadata != null) {
			this.this$0.trackInfoArtist = metadata.artist;
			this.this$0.trackInfoAlbum = metadata.album;
			this.this$0.trackInfoYear = metadata.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// Always cleared for tracks shown through this callback.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$track.description;
		this.this$0.pendingTrackItem = null;
		this.this$0.showingTrackInfo = true;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
		return;
	}
}
