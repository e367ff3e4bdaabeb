/*
 * Links a TrackInfoLoader request for one AudioItem to the Audio113957 activity. Results go to
 * showTrackInfo with the stored item, and each matching error overwrites lastBadHtml, so only the
 * latest text is kept.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113957TrackDownloadListener implements TrackInfoLoader.ResultListener {
    final Audio113957 outer;
    final AudioItem item;

    Audio113957TrackDownloadListener(Audio113957 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastMetadata result) {
        // Hands the result and the captured item back to the outer activity.
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the returned html; other error codes are ignored.
        if (code == -3 || code == -1) {
            this.outer.lastBadHtml = html;
        }

    }
}
