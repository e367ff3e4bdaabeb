/*
 * Runnable that fills the owner's track-info fields from the selected item alone when loading
 * further details failed. It then opens dialog 2, after closing dialog 3 and clearing the owner's
 * infoTask and pendingItem.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Shows the track title and description when no further track info is available.
 */
final class Audio34189TrackInfoErrorTask implements Runnable {
	/**
	 * The Audio34189 class on which we show the result.
	 */
	private final Audio34189 owner;

	/**
	 * The AudioItem that the user selected.
	 */
	private final AudioItem item;

	Audio34189TrackInfoErrorTask(Audio34189 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Displays the track title and description only.
	 *
	 * Used when the track info could not be loaded due to an error.
	 */
	@Override
	public final void run() {

		// Dialog 3 is removed first. Only the title and description are filled in, and the other
		// fields are blanked so no earlier track's details remain.
		owner.removeDialog(3);
		// infoTask is cleared as on the success path, so the owner keeps no reference to the
		// failed lookup.
		owner.infoTask = null;

		owner.pendingItem = null;

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll position is reset to 0 so the dialog opens at the top for this item.
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		owner.showDialog(2);

		// Send the event to Analytics
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
