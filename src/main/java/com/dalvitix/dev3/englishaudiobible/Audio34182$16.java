package com.dalvitix.dev3.englishaudiobible;

/**
 * Sends loaded results on to Audio34182 and keeps messages whose flag is -3 or -1 as
 * lastBadPageHtml.
 */
final class Audio34182$16 implements TrackInfoLoader.ResultListener {
    final Audio34182 audio;
    final AudioItem item;

    Audio34182$16(final Audio34182 englishaudiobible, AudioItem item) {
        this.audio = englishaudiobible;
        this.item = item;
    }

	@Override
	public final void onLoaded(TrackResult result) {
		Audio34182.access$2900(this.audio, this.item, result);
	}

	@Override
	public final void onMessage(String message, int resultFlags) {
		if ((resultFlags == -3) || (resultFlags == -1)) {
			audio.lastBadPageHtml = message;
		}
	}
	
}
