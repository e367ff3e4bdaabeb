package com.dalvitix.dev3.englishaudiobible;

final class Audio113414$18 implements Runnable {
	final Audio113414 outer;
	final AudioItem item;

	Audio113414$18(final Audio113414 audio113414, final AudioItem audioitem) {
		super();
		outer = audio113414;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio113414.access$4500(outer);
		Audio113414.access$4700(outer);
		// Used when track info cannot be read. Only the item's title and description are kept, and
		// every other field is blanked before showDialog(2).
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio113414.access$4300(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
