/*
 * Routes a TrackInfoLoader outcome to Audio114195 for the AudioItem fixed at construction. Results
 * go unchanged to showTrackInfo, while onError only writes lastBadHtml and never shows anything
 * itself.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Receives the result of fetching the metadata of a track and
 * shows the track info.
 */
final class Audio114195TrackDownloadListener implements TrackInfoLoader.ResultListener {
	final Audio114195 audio;
	final AudioItem item;

	Audio114195TrackDownloadListener(Audio114195 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastMetadata metadata) {
		// The item given at construction is passed along so the result is shown for the right
		// track.
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String content, int error) {
		// For these errors, keep the content that was received.
		if(error == -3 || error == -1) {
			// Other error codes leave lastBadHtml unchanged, so it may still hold content from an
			// earlier error.
			audio.lastBadHtml = content;
		}
	}
}
