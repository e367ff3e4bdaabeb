/*
 * Forwards a track-info load's outcome to an Audio26582 screen. A result goes to its showTrackInfo
 * with the item fixed at construction, and an error may record its text in the screen's
 * lastBadHtml field.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio26582TrackDownloadListener implements TrackInfoLoader.ResultListener {

    final AudioItem item;
    final Audio26582 audio;

    Audio26582TrackDownloadListener(Audio26582 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastMetadata result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String result, int errorCode) {
        // Only error codes -3 and -1 keep the returned text in lastBadHtml. Other codes are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.audio.lastBadHtml = result;
        }
    }
}
