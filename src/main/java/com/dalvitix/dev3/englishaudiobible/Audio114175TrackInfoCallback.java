package com.dalvitix.dev3.englishaudiobible;

/**
 * Fills the track-info fields from the item and the metadata, removes dialog 3, then shows dialog
 * 2.
 */
final class Audio114175TrackInfoCallback implements MetadataCallback {
	final Audio114175 this$0;
  final AudioItem val$item;
	Audio114175TrackInfoCallback(Audio114175 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.val$item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this$0.removeDialog(3);
		// The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
		this$0.metadataFetchTask = null;
		this$0.pendingAudioItem = null;
		this$0.trackInfoTitle = val$item.title;
		if (metadata != null) {
			this$0.trackInfoArtist = metadata.artist;
			this$0.trackInfoAlbum = metadata.album;
			this$0.trackInfoYear = metadata.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.showingTrackInfo = true;
		// The fields are set first so the prepared dialog shows them.
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
