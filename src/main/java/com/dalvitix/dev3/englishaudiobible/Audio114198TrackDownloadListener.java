/*
 * Connects a TrackInfoLoader to Audio114198 for the AudioItem given at construction. A success
 * goes with that item to onTrackInfoLoaded rather than showTrackInfo. onError only writes
 * lastInvalidUrl and shows nothing, so the activity decides what the user sees.
 */
package com.dalvitix.dev3.englishaudiobible;

// Receives the result of loading the track info of an item.
final class Audio114198TrackDownloadListener implements TrackInfoLoader.ResultListener {
    final Audio114198 activity;
    final AudioItem item;

    Audio114198TrackDownloadListener(Audio114198 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastMetadata result) {
        activity.onTrackInfoLoaded(item, result); // Continues successfully
    }

    @Override
    public final void onError(String path, int trackErrorCode) {
        // Remember the path for these error codes
        if (trackErrorCode == -3 || trackErrorCode == -1) {
            // Only these two codes record the path. Any other error code leaves the activity
            // unchanged and shows nothing.
            activity.lastInvalidUrl = path;
        }
    }
}
