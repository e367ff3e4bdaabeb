/*
 * Shows an audio item's title and description as track info on the given activity, clearing the
 * old info, blanking the other fields, then opening a dialog.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * A runnable that displays track information
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Audio113408 activity;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio113408 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		
		Audio113408.clearTrackInfo(activity);
		activity.updateTrackInfoDisplay();

		activity.trackInfoTitle = item.title;
		// Only title and description come from the item; the other fields are set to empty strings
		// instead of keeping earlier values.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio113408.applyTrackInfo(activity);
	
		activity.showingTrackInfo = true;
	    
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	};
};
