/*
 * Links a stream metadata lookup for one item to Audio26575. The item is fixed at construction
 * because onResult receives only the result. lastBadHtml on the owner is the only state the error
 * path writes, and nothing here ever clears it.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Passes a successful result to the owner for display; on failure it only records the raw
 * response.
 */
final class Audio26575TrackDownloadListener implements TrackInfoLoader.ResultListener {
    final Audio26575 owner;
    final AudioItem item;
    Audio26575TrackDownloadListener(Audio26575 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastMetadata trackResult) {
        owner.showTrackInfo(item, trackResult);
    }

    /**
     * Other error codes leave lastBadHtml unchanged, so it keeps the response from the most recent
     * -3 or -1 error.
     */
    @Override
    public final void onError(String html, int errorCode) {
        // Keep the raw response only for error codes -3 and -1
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
