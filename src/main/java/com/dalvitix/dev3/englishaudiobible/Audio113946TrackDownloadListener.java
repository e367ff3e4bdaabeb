/*
 * Routes a TrackInfoLoader lookup for one item back to Audio113946. A successful result is passed
 * with the stored item to showTrackInfo. An error may record the reported URL in lastBadInfoUrl,
 * as the switch below decides.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113946TrackDownloadListener implements TrackInfoLoader.ResultListener {

    final Audio113946 owner;
    final AudioItem item;

    Audio113946TrackDownloadListener(Audio113946 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastMetadata result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String itemUrl, final int responseCode) {
        // Remember the URL for these two error codes
        switch (responseCode) {
            // Only response codes -1 and -3 record the URL in owner.lastBadInfoUrl. Every other
            // code is ignored and leaves the owner unchanged.
            case -1:
            case -3:
                owner.lastBadInfoUrl = itemUrl;
                break;

            default:
                break;
        }
    }

}
