/*
 * Runnable fallback that opens the track info dialog on Audio114194 without metadata. It dismisses
 * dialog 3, drops trackInfoLoader and pendingItem, and resets scrolling. It fills the title and
 * description from the item and logs the error-labelled analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114194TrackInfoErrorTask implements Runnable {
	Audio114194TrackInfoErrorTask(Audio114194 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Same display as the metadata path, but artist, album and year are always empty because
		// there is no metadata to use.
		activity.removeDialog(3);
		activity.trackInfoLoader = null;
		activity.trackInfoScrollY = 0;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.pendingItem = null;

		activity.showingTrackInfo = true;
		// Every field is assigned before this call, so the dialog reads the blanked values.
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	
    final Audio114194 activity;
    final AudioItem item;
}
