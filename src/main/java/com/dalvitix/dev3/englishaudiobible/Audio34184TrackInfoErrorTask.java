package com.dalvitix.dev3.englishaudiobible;

final class Audio34184TrackInfoErrorTask implements Runnable {

	final Audio34184 this$0;
	final AudioItem item;

	Audio34184TrackInfoErrorTask(Audio34184 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void run() {
		// Used when metadata could not be read. Only title and description come from the item, and
		// the other fields are cleared before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		this$0.trackInfoScrollY = 0;
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.pendingItem = null;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
