/*
 * Receives the outcome of a TrackInfoLoader lookup for one captured item. A result goes straight
 * to the activity's showTrackInfo. An error can only update lastBadPageHtml on the activity.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Shows the result. On error, only codes -3 and -1 keep the html; others are ignored.
 */
final class Audio34195TrackDownloadListener implements TrackInfoLoader.ResultListener {
	final Audio34195 audio;

	final AudioItem item;

	Audio34195TrackDownloadListener (final Audio34195 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastMetadata trackResult) {
		audio.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onError(String html, int responseCode) {
		if (responseCode == -3
				|| responseCode == -1) {
			audio.lastBadPageHtml = html;
		}
	}
}
