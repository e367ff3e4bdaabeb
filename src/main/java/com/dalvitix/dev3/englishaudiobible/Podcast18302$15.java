/*
 * Passes a loaded track result for one AudioItem to access$2300. On load errors with reason -3 or
 * -1, it stores the failing URI in the podcast's lastInvalidHtml; it ignores other reasons.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Podcast18302$15 implements TrackInfoLoader.ResultListener {
	
	private final Podcast18302 podcast;
	private final AudioItem item;
	
	Podcast18302$15(Podcast18302 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(final TrackResult trackResult) {
		Podcast18302.access$2300(podcast, item, trackResult);
	}
	@Override
	public final void onTrackLoadError(String trackUri, int reason) {
		if (
				reason == -3
				||
				reason == -1
		) {
			podcast.lastInvalidHtml = trackUri;
		}
	}
}
