/*
 * Runnable that swaps one activity dialog for another, filling the activity's track fields from
 * the audio item's title and description, and logs an analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio26573TrackInfoErrorTask implements Runnable {
	final Audio26573 activity; final AudioItem audioItem;
	
	Audio26573TrackInfoErrorTask(Audio26573 activity, AudioItem audioItem) { this.activity=activity; this.audioItem=audioItem; }

	@Override
	public final void run() {

		activity.removeDialog(3);


		// Fields the item cannot supply are set to empty strings, and the scroll position resets
		// to the top.
		activity.trackTitle = audioItem.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = audioItem.description;
		activity.trackInfoScrollY = 0;


		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");

	}
}
