package com.dalvitix.dev3.englishaudiobible;

/**
 * Bound to one item; a loaded result is passed back to audio together with that item.
 */
final class Audio113963$16 implements TrackInfoLoader.ResultListener {
	final Audio113963 audio;
	final AudioItem item;

	Audio113963$16(Audio113963 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackResult result) {
		Audio113963.access$2900(this.audio, this.item, result);
	}

	@Override
	public final void onLoadError(String message, int code) {
		// Only codes -3 and -1 keep the message; other errors are dropped.
		if(code == -3 || code == -1) {
			this.audio.lastInvalidTrackInfoHtml = message;
		}

	}
}
