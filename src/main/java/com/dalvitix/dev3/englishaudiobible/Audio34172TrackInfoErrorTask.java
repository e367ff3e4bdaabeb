package com.dalvitix.dev3.englishaudiobible;

final class Audio34172TrackInfoErrorTask implements Runnable {
    final Audio34172 this$0;
    final AudioItem val$item;

    Audio34172TrackInfoErrorTask(Audio34172 audio34172, AudioItem audioitem) {
        this$0 = audio34172;
        val$item = audioitem;
    }

	@Override
	public final void run() {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.pendingItem = null;
        // Same field setup as the metadata callback, but with every metadata field blank. Only the
        // analytics label differs.
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
