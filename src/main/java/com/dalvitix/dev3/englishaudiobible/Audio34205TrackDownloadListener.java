/*
 * Reports the outcome of one TrackInfoLoader request back to the owner. A result is passed to
 * showTrackInfo with the bound item, and error codes -3 and -1 overwrite lastInvalidTrackUrl, so
 * only the latest such error is kept.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Forwards each result to the owner together with the item it was requested for.
 */
final class Audio34205TrackDownloadListener implements TrackInfoLoader.ResultListener {
    final Audio34205 owner;
    final AudioItem  item;

    Audio34205TrackDownloadListener(Audio34205 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastMetadata result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String trackUrl, int errorCode) {
        // Only codes -3 and -1 record the URL as the last invalid track; all other codes are
        // ignored.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.owner.lastInvalidTrackUrl = trackUrl;
        }
    }
}
