/*
 * Per-lookup listener tying one AudioItem to an Audio113960: a result is shown together with that
 * item, and qualifying error text is stored on the owner.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Passes track results to the owner. Errors other than the codes below are dropped without
 * feedback.
 */
final class Audio113960TrackDownloadListener implements TrackInfoLoader.ResultListener {
    final Audio113960 owner;
    final AudioItem item;

    Audio113960TrackDownloadListener(final Audio113960 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public void onResult(final ShoutcastMetadata result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public void onError(final String html, final int errCode) {
        // Keep the returned text for error codes -3 and -1
        if( errCode == -3 || errCode == -1) {
            // A later error with one of these codes overwrites the stored text.
            owner.lastBadPageHtml = html;
        }
    }
}
