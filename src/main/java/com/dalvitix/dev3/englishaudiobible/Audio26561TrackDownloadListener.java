/*
 * Passes a TrackInfoLoader result for one AudioItem back to its Audio26561: a ShoutcastMetadata
 * result goes to showTrackInfo with the same item, and an error may keep the returned HTML.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio26561TrackDownloadListener implements TrackInfoLoader.ResultListener {
    final Audio26561 outer;
    final AudioItem item;

    Audio26561TrackDownloadListener(Audio26561 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastMetadata result) {
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML in lastInvalidHtml. Other codes are
        // ignored here.
        if (errorCode == -3 || errorCode == -1) {
            // Each kept HTML replaces any earlier value, and the item plays no part on this path.
            this.outer.lastInvalidHtml = html;
        }

    }
}
