/*
 * Failure branch of a track info lookup for one AudioItem on the Podcast18302 screen. When run, it
 * fills the screen's track info fields from the item alone, blanks the rest and opens dialog 2.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Podcast18302TrackInfoErrorTask implements Runnable {
	
	private final Podcast18302 podcast;
	private final AudioItem item;
	
	Podcast18302TrackInfoErrorTask(Podcast18302 podcast, AudioItem item) {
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
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
		// The label marks the fallback path.
		Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
