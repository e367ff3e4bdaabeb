/*
 * Routes TrackInfoLoader callbacks for one item to an Audio34193 activity. A result goes with that
 * item to showTrackInfo, and an error may leave its text in lastBadHtml.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34193TrackDownloadListener implements TrackInfoLoader.ResultListener {
    final Audio34193 owner;
    final AudioItem item;

    Audio34193TrackDownloadListener(Audio34193 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastMetadata result) {
        // The item captured at construction is passed along with the result.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String error, int errorCode) {
        // Only error codes -3 and -1 keep the error text in lastBadHtml. Any other code is dropped
        // with no change to the screen.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = error;
        }
    }
}
