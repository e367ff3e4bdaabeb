package com.dalvitix.dev3.englishaudiobible;

/**
 * Fallback when metadata cannot be read: the same dialog, with only title and description filled.
 */
final class Audio34183$18 implements Runnable {
	final Audio34183 this$0;

	Audio34183$18(Audio34183 audio34183, AudioItem audioitem) {
		this.this$0 = audio34183;
		this.val$item = audioitem;
	}

	final AudioItem val$item;

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio34183.access$4500(this$0);
		Audio34183.access$4700(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio34183.access$4300(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		// Its own label keeps this fallback apart from the MediaMetadata path in analytics.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
