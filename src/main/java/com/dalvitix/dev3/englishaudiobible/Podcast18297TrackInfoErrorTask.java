/*
 * Every field it writes belongs to the Podcast18297 screen and is shared with dialog 2 and the
 * showingTrackInfo flag. The AudioItem is fixed when the task is built, so selecting another item
 * afterwards does not change what this task shows.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Error path: the track info dialog is shown with only the title and description, and the event is
 * logged under its own Analytics label.
 */
final class Podcast18297TrackInfoErrorTask implements Runnable {
	final Podcast18297 podcast;
	final AudioItem item;
	Podcast18297TrackInfoErrorTask(Podcast18297 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = ""; // no data
		podcast.trackInfoDescription = item.description;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
		Analytics.trackEvent(
			"Podcast",
			"Show Track Info",
			"Error (AssetFileDescriptor)");
	}
}
