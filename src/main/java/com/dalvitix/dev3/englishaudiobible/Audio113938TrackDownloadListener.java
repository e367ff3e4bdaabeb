/*
 * Receives the outcome of a TrackInfoLoader lookup for one AudioItem on an Audio113938 screen. A
 * result goes to showTrackInfo together with the item bound at construction, and some failures
 * leave their text in lastBadHtml.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113938TrackDownloadListener implements TrackInfoLoader.ResultListener {
    final Audio113938 audio;
    final AudioItem item;
    Audio113938TrackDownloadListener(Audio113938 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override public final void onResult(ShoutcastMetadata result) {
        audio.showTrackInfo(item, result);
    }
    /**
     * Only error codes -3 and -1 keep the returned HTML in lastBadHtml. Other errors are ignored
     * here.
     */
    @Override public final void onError(String html, int errorCode) {
        if ((errorCode == -3) || (errorCode == -1)) {
            audio.lastBadHtml = html;
        }
    }
}
