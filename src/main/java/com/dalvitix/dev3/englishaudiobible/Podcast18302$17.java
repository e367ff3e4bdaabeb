package com.dalvitix.dev3.englishaudiobible;

final class Podcast18302$17 implements Runnable {
	
	private final Podcast18302 podcast;
	private final AudioItem item;
	
	Podcast18302$17(Podcast18302 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Podcast18302.access$3800(podcast);
		Podcast18302.access$4000(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast18302.access$3600(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
		// The label marks the fallback path.
		Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
