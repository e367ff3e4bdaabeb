package com.dalvitix.dev3.englishaudiobible;

/**
 * Shows the item's own title and description with blank metadata, for when metadata could not be
 * read.
 */
final class TrackInfoFallbackRunnable implements Runnable {
	final Audio26573 activity; final AudioItem audioItem;
	
	TrackInfoFallbackRunnable(Audio26573 activity, AudioItem audioItem) { this.activity=activity; this.audioItem=audioItem; }

	@Override
	public final void run() {

		activity.removeDialog(3);

		activity.hidePlayingTrackInfo();
		// The timeout is cancelled before the popup opens, so it cannot fire over this dialog.
		activity.cancelTrackInfoTimeout();

		activity.trackTitle = audioItem.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = audioItem.description;

		activity.showTrackPopup();

		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");

	}
}
