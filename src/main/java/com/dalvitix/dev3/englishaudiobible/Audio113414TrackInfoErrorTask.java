/*
 * Runnable that closes dialog 3 and opens dialog 2 for one Audio113414 item, logging the Error
 * (AssetFileDescriptor) label.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113414TrackInfoErrorTask implements Runnable {
	final Audio113414 outer;
	final AudioItem item;

	Audio113414TrackInfoErrorTask(final Audio113414 audio, final AudioItem audioitem) {
		super();
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Used when track info cannot be read. Only the item's title and description are kept, and
		// every other field is blanked before showDialog(2).
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// infoTask and pendingItem are not cleared here, unlike in the metadata callback.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
