package com.dalvitix.dev3.englishaudiobible;

final class Audio114168TrackInfoCallback implements MetadataCallback {
	final Audio114168 this$0;
	final AudioItem item;

	Audio114168TrackInfoCallback(Audio114168 audio114168, AudioItem audioitem) {
		this$0 = audio114168;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		// The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
		this$0.pendingTask = null;
		this$0.pendingAudioItem = null;
		this$0.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year empty, so values from an earlier track are
		// not shown.
		if (trackmetadata != null) {
			this$0.trackInfoArtist = trackmetadata.artist;
			this$0.trackInfoAlbum = trackmetadata.album;
			this$0.trackInfoYear = trackmetadata.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
