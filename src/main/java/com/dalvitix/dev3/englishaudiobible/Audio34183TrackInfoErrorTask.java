package com.dalvitix.dev3.englishaudiobible;

/**
 * Fallback when metadata cannot be read: the same dialog, with only title and description filled.
 */
final class Audio34183TrackInfoErrorTask implements Runnable {
	final Audio34183 this$0;

	Audio34183TrackInfoErrorTask(Audio34183 audio34183, AudioItem audioitem) {
		this.this$0 = audio34183;
		this.val$item = audioitem;
	}

	final AudioItem val$item;

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoScrollY = 0;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.pendingTrackItem = null;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		// Its own label keeps this fallback apart from the MediaMetadata path in analytics.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
