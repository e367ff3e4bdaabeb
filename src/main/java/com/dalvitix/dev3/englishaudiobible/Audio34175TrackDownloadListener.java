/*
 * Listener given to TrackInfoLoader for one AudioItem. A result is forwarded with that item to
 * showTrackInfo, and matching errors store their data in lastBadHtml.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Shows all track information.
 */
final class Audio34175TrackDownloadListener implements TrackInfoLoader.ResultListener {
	
	final Audio34175 audio;
	final AudioItem item;
	
	Audio34175TrackDownloadListener(Audio34175 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastMetadata result) {
		// The item from the constructor pairs the result with its track.
		audio.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String htmldata, int error) {
		// Only error codes -3 and -1 keep the returned data. Other errors are ignored and no
		// dialog changes.
		if (error == -3 || error == -1) {
			// Keep the data that came with the error
			audio.lastBadHtml = htmldata;
		}
	}

}
