/*
 * Carries the outcome of one track info load back to Audio26566. A successful result is paired
 * with the captured trackItem in showTrackInfo, and an error at most records page source in
 * lastBadPageHtml. The listener does no display work of its own.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Handles the callbacks of a track info load.
 */
final class Audio26566TrackDownloadListener implements TrackInfoLoader.ResultListener {
    final Audio26566 owner;
    /**
     * Fixed at construction, so the result is shown for the item the request was made for, even if
     * it arrives late.
     */
    final AudioItem trackItem;

    Audio26566TrackDownloadListener(Audio26566 prs, AudioItem item) {
        owner = prs;
        trackItem = item;
    }

    /**
     * Displays track info once it has been loaded.
     *
     * @param trackResult Accompanies the ResultListener callback.
     */
    @Override
    public final void onResult(ShoutcastMetadata trackResult) {
        owner.showTrackInfo(trackItem, trackResult);
    }

    /**
     * Keeps the page source for the loader states -3 and -1.
     *
     * @param html Accompanies the onError callback.
     * @param loaderState Accompanies the onError callback.
     */
    @Override
    public final void onError(String html, int loaderState) {
        // Only loader states -3 and -1 keep the page source. Other error states leave
        // lastBadPageHtml unchanged and show nothing.
        if (loaderState == -3 ||
                loaderState == -1) {
            owner.lastBadPageHtml = html;
        }
    }
}
