package com.dalvitix.dev3.englishaudiobible;

/**
 * Shows the track-info dialog with only the item's title and description. The analytics label
 * marks this as the error path.
 */
final class Audio114175TrackInfoErrorTask implements Runnable {
	final Audio114175 this$0;
  final AudioItem val$item;
	Audio114175TrackInfoErrorTask(Audio114175 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
