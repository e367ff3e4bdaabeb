/*
 * Bridges a TrackInfoLoader request for one Audio34182 item back to that activity. A result opens
 * the info through showTrackInfo with the same item, and an error never shows anything by itself.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Sends loaded results on to Audio34182 and keeps messages whose flag is -3 or -1 as
 * lastBadPageHtml.
 */
final class Audio34182TrackDownloadListener implements TrackInfoLoader.ResultListener {
    final Audio34182 audio;
    final AudioItem item;

    Audio34182TrackDownloadListener(final Audio34182 englishaudiobible, AudioItem item) {
        this.audio = englishaudiobible;
        this.item = item;
    }

	@Override
	public final void onResult(ShoutcastMetadata result) {
		this.audio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String message, int resultFlags) {
		if ((resultFlags == -3) || (resultFlags == -1)) {
			audio.lastBadPageHtml = message;
		}
	}
	
}
