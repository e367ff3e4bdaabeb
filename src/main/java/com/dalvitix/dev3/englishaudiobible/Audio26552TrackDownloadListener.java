/*
 * Receives the outcome of one TrackInfoLoader request for a single Audio26552 item. A result goes
 * with that item to showTrackInfo; an error only stores its message in lastBadPageHtml, and only
 * for codes -3 and -1.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio26552TrackDownloadListener implements TrackInfoLoader.ResultListener {

    final Audio26552 audio;
    final AudioItem item;
    Audio26552TrackDownloadListener(Audio26552 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastMetadata result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message; every other error is dropped.
        if (code == -3 || code == -1) {
            audio.lastBadPageHtml = message;
        }
    }
}
