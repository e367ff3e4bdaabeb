/*
 * A Runnable that shows the track-info dialog with only the item's title and description, blanks
 * the other fields, and logs an analytics event for the AssetFileDescriptor error.
 */
package com.dalvitix.dev3.englishaudiobible;

final class TrackInfoFallbackTask implements Runnable {
	
	final Audio113413 owner;
    final AudioItem item;

	TrackInfoFallbackTask(Audio113413 theOwner, AudioItem theItem) {
		super();
		owner = theOwner;
        item = theItem;
	}
	
	@Override public final void run() {
		// The old dialog is removed and hidden before the new one is prepared and shown.
		owner.removeDialog(3);
		owner.hideTrackInfoDialog();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
