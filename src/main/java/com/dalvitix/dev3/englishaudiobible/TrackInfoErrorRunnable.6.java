/*
 * Runnable that closes dialog 3, resets the owner's broadcast receivers and fills its track-info
 * fields from the item (title and description only, others blank), then opens dialog 2 and logs an
 * analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio113941 owner;
	final AudioItem item;

	TrackInfoErrorRunnable(Audio113941 main, AudioItem audioItem) {
		owner = main;
		item = audioItem;
	}

	@Override
	public final void run() {

		owner.removeDialog(3);
		owner.unregisterBroadcastReceivers();
		owner.registerBroadcastReceivers();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// Any track info already showing is dismissed before the flag is set and dialog 2 opens.
		owner.dismissTrackInfo();
		owner.showingTrackInfo = true;

		owner.showDialog(2);

		Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
