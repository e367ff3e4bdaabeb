/*
 * Holds the Audio34208 activity and one AudioItem, both fixed at construction. A loader result is
 * forwarded to showTrackInfo paired with that item. Errors are never shown to the user from here.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34208TrackDownloadListener implements TrackInfoLoader.ResultListener {
    Audio34208TrackDownloadListener(
            final Audio34208 outer,
            final AudioItem item
    ){
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastMetadata trackResult) {
        // The result is passed on unchanged, null included.
        outer.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 record the url in lastBadHtml. Other error codes are ignored
        // here.
        if(errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml = url;
        }
    }

    final Audio34208 outer;
    final AudioItem item;
}
