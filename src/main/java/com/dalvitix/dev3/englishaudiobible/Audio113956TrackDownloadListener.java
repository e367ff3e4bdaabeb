/*
 * Adapts TrackInfoLoader results for one AudioItem to Audio113956, passing ShoutcastMetadata with
 * the captured item to showTrackInfo. Each later qualifying error overwrites lastInvalidInfoUrl,
 * so only the most recent URL is kept.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113956TrackDownloadListener implements TrackInfoLoader.ResultListener {
    final Audio113956 owner;
    final AudioItem item;
    Audio113956TrackDownloadListener(Audio113956 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastMetadata result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int error) {
        // Only errors -3 and -1 record the URL in lastInvalidInfoUrl. All other errors are
        // ignored.
        if ( error == -3 || error == -1 ) {
            owner.lastInvalidInfoUrl = url;
        }
    }
}
