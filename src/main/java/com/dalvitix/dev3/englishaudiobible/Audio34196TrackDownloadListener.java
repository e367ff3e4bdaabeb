/*
 * Receives the outcome of a TrackInfoLoader lookup and forwards it to the Audio34196 activity. A
 * result goes to showTrackInfo with the item captured at construction. An error can only update
 * lastInvalidInfoHtml.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Forwards track results to the activity for the given item.
 */
final class Audio34196TrackDownloadListener implements TrackInfoLoader.ResultListener {
    
    final Audio34196    activity;
    final AudioItem    item;

    Audio34196TrackDownloadListener(Audio34196 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(ShoutcastMetadata result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String errorText, int errorCode) {
        // Only error codes -3 and -1 keep the error text. All other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastInvalidInfoHtml = errorText;
        }
    }
}
