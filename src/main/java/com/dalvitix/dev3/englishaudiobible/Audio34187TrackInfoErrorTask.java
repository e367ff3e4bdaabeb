/*
 * Runnable for the Audio34187 activity that turns a failed metadata read into an info dialog
 * holding only the item's text. It removes progress dialog 3 and clears the task first.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Shows dialog 2 with only the item's title and description when reading track info failed.
 */
final class Audio34187TrackInfoErrorTask implements Runnable {
	final Audio34187 x;
	final AudioItem item;
	
	Audio34187TrackInfoErrorTask(final Audio34187 activity, final AudioItem audioItem) {
		x = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		x.removeDialog(3);
		x.trackInfoTask = null;
		// Reset so the info text opens at the top.
		x.trackInfoScrollY = 0;
		x.trackInfoTitle = item.title;
		// Cleared so nothing from an earlier track stays visible.
		x.trackInfoArtist = "";
		x.trackInfoAlbum = "";
		x.trackInfoYear = "";
		x.trackInfoShoutcast = "";
		x.trackInfoDescription = item.description;
		x.trackInfoItem = null;
		x.showingTrackInfo = true;
		x.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
};
