/*
 * Passes the outcome of a TrackInfoLoader fetch for one AudioItem to its Audio34188 owner.
 * Metadata goes to showTrackInfo together with the item this listener was built for, and an error
 * stores its html in the owner's lastBadHtml.
 */
package com.dalvitix.dev3.englishaudiobible;

// Callback for item metadata
final class Audio34188TrackDownloadListener implements TrackInfoLoader.ResultListener {
    final Audio34188 owner;
    final AudioItem item;

    Audio34188TrackDownloadListener(Audio34188 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // The html is kept only for error codes -3 and -1. Other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
