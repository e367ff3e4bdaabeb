/*
 * Passes the outcome of a TrackInfoLoader request for one AudioItem back to its Audio114207
 * screen: a result goes to showTrackInfo, and some errors are kept in lastBadHtml.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114207TrackDownloadListener implements TrackInfoLoader.ResultListener {
    final Audio114207 owner;
    final AudioItem item;

    Audio114207TrackDownloadListener(Audio114207 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastMetadata trackResult) {
        // The stored item goes back with the result, so the screen knows which track the metadata
        // belongs to.
        this.owner.showTrackInfo(this.item, trackResult);
    }

    @Override
    public final void onError(String errorTaskInfo, int resultCode) {
        // Only result codes -3 and -1 record errorTaskInfo; any other code is ignored.
        if (resultCode == -3 || resultCode == -1) {
            this.owner.lastBadHtml = errorTaskInfo;
        }
    }
}
