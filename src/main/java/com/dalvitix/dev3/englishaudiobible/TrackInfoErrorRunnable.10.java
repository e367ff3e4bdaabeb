package com.dalvitix.dev3.englishaudiobible;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio114201 owner;
	final AudioItem item;

	TrackInfoErrorRunnable(Audio114201 owner, AudioItem item) {
		this.owner = owner; this.item = item;
	}

	@Override
	public final void run() {
		// Same blank fallback as null metadata: only the title and description come from the item;
		// every other field is empty.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.refreshTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.bindTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
