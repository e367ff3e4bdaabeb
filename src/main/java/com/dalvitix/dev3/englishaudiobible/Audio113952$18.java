package com.dalvitix.dev3.englishaudiobible;

final class Audio113952$18 implements Runnable {
	private final Audio113952 outer;
	private final AudioItem item;

	Audio113952$18(final Audio113952 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
        outer.resetTrackInfo();
        // Unlike the metadata path, the dialog is prepared before the fields are filled.
        // refreshTrackInfoFields then applies the title and description.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
