/*
 * Runnable for the error path, mirroring MetadataResultCallback: it fills the owner's track-info
 * fields from the AudioItem alone, blanks artist, album, year and shoutcast, then shows dialog 2
 * and logs the error event.
 */
package com.dalvitix.dev3.englishaudiobible;

/** Shows the track info dialog without metadata after an error. */
final class TrackInfoErrorRunnable implements Runnable {
	
	TrackInfoErrorRunnable(final Audio113939 pOwner, final AudioItem pItem) {
		owner = pOwner;
		item = pItem;
	}

	@Override
	public final void run() {
        owner.removeDialog(3);
        owner.loadUiSettings();
        // Here settings are saved straight after loading, before the track-info fields and
        // showingTrackInfo are set.
        owner.saveUiSettings();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.notificationHelper();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	/** The component Audio113939. */
	private final Audio113939 owner;
	
	/** The component AudioItem. */
	private final AudioItem item;
}
