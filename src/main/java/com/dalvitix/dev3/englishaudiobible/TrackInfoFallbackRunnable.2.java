/*
 * Shows the track info dialog with only the item's title and description, clearing the other
 * fields, after removing dialog 3 and clearing the loading state, then logs an analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audio113951 owner;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio113951 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearLoadingState();
		owner.prepareTrackInfoDialog();

		// populate the track info fields
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// populate display views
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);

		Analytics.trackEvent("Audio",
				"Show Track Info",
				"Error (AssetFileDescriptor)");
	}

}
