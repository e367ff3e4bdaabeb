/*
 * Runnable for when no metadata could be read: it removes dialog 3, fills Audio113952's track-info
 * fields from the item alone, blanks the rest so nothing from an earlier track remains, shows
 * dialog 2 and logs the error label.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113952TrackInfoErrorTask implements Runnable {
	private final Audio113952 outer;
	private final AudioItem item;

	Audio113952TrackInfoErrorTask(final Audio113952 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
