/*
 * Receives the outcome of a TrackInfoLoader request for one item: loaded ShoutcastMetadata goes to
 * showTrackInfo, and some error messages are stored on the audio object.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Bound to one item; a loaded result is passed back to audio together with that item.
 */
final class Audio113963TrackDownloadListener implements TrackInfoLoader.ResultListener {
	final Audio113963 audio;
	final AudioItem item;

	Audio113963TrackDownloadListener(Audio113963 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastMetadata result) {
		this.audio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 keep the message; other errors are dropped.
		if(code == -3 || code == -1) {
			// Each kept message overwrites the earlier one, and onError opens no dialog itself.
			this.audio.lastBadPageHtml = message;
		}

	}
}
