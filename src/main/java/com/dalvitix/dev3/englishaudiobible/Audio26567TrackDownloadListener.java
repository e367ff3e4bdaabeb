/*
 * Holds the Audio26567 activity and the item a track info load was started for, so that a result
 * arriving later is still shown for that item.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Passes a fetched track result to showTrackInfo. Only for codes -3 and -1 does an error keep the
 * response text.
 */
final class Audio26567TrackDownloadListener implements TrackInfoLoader.ResultListener {
	final Audio26567 audio;
	final AudioItem item;
	Audio26567TrackDownloadListener(Audio26567 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onResult(ShoutcastMetadata trackResult) {
		audio.showTrackInfo(item, trackResult);
	}
	@Override
	public final void onError(String badHtml, int responseCode) {
		// remember the response text for these error codes
		if(responseCode == -3 || responseCode == -1) {
			// Each matching error overwrites any text kept earlier; other codes change nothing.
			audio.lastBadHtml = badHtml;
		}
	}
}
