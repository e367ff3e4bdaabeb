package com.dalvitix.dev3.englishaudiobible;

final class Audio114169$18 implements Runnable {
	final Audio114169 owner;
	final AudioItem item;

	Audio114169$18(final Audio114169 instance, final AudioItem val) {
		owner = instance;
		item = val;
	}

	@Override
	public final void run() {
		// Shows the same dialog as the metadata path, with artist, album and year always blank.
		// The analytics label marks this as the error path.
		owner.removeDialog(3);
		owner.clearTrackInfoViews();
		owner.updateTrackInfoViews();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.sendEvent("Audio", "Show Track Info", "Error" + "" + " (AssetFileDescriptor)");
	}
}
