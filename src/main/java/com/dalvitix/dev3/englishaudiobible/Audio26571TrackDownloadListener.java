/*
 * Receives the result of a stream metadata lookup for one item on behalf of Audio26571. Success
 * hands the captured item and the result to the activity's showTrackInfo, and failure can at most
 * store the given URL.
 */
package com.dalvitix.dev3.englishaudiobible;

// Track Info
final class Audio26571TrackDownloadListener implements TrackInfoLoader.ResultListener {

    final Audio26571 outer;
    final AudioItem item;

    Audio26571TrackDownloadListener(Audio26571 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastMetadata trackResult) {
        outer.showTrackInfo(item, trackResult);
    }

    /**
     * Only result codes -3 and -1 store the URL. Other errors leave lastMetadataUrl unchanged.
     */
    @Override
    public final void onError(String remoteUrl, int result) {
        // Remember the URL only for these result codes
        if (result == -3 ||
            result == -1)
            outer.lastMetadataUrl = remoteUrl;
    }
}
