package com.dalvitix.dev3.englishaudiobible;

final class Audio114183TrackInfoErrorTask implements Runnable {

	final Audio114183 this$0;
	final AudioItem item;

	Audio114183TrackInfoErrorTask(Audio114183 this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		item = audioitem;
	}

	/**
	 * Sets the same fields as the metadata callback, but artist, album and year are always blank.
	 */
	public final void run() {
		this$0.removeDialog(3);
		// Here the layout is updated before the fields are set, and the views after.
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
