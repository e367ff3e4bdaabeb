/*
 * Shows the track info dialog filled only from the item's title and description: it closes dialog
 * 3, stops the lookup, blanks artist, album, year and shoutcast, rebuilds the message, shows
 * dialog 2 and logs an error-labelled analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio34179 owner;
	final AudioItem item;
	
	TrackInfoErrorRunnable(Audio34179 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override public final void run() {
		// 3 is the "getting info" dialog, 2 the track info dialog
		owner.removeDialog(3);
		owner.cancelTrackInfoLookup();
		owner.prepareTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.generateTrackInfoMessage();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
