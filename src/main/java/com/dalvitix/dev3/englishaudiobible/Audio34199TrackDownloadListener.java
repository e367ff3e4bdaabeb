/*
 * Receives the outcome of a TrackInfoLoader lookup for one item. A result is handed to the
 * activity's showTrackInfo along with the item captured at construction. An error can only set
 * lastInvalidInfoUrl.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34199TrackDownloadListener implements
    TrackInfoLoader.ResultListener {

    final Audio34199 audio;
    final AudioItem item;

    Audio34199TrackDownloadListener(Audio34199 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastMetadata result) {
        audio.showTrackInfo(item, result);
    }

    /**
     * Only error codes -3 and -1 record the URL; any other code leaves lastInvalidInfoUrl
     * unchanged.
     */
    @Override
    public final void onError(String onlineInfoUrl, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            audio.lastInvalidInfoUrl = onlineInfoUrl;
        }
    }
}
