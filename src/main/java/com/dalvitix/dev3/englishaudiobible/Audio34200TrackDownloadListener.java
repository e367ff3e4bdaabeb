/*
 * Receives the outcome of an Audio34200 stream info lookup. A result is passed, together with the
 * item captured at construction, to the activity's showTrackInfo. An error may record the failing
 * URL in the activity's lastInvalidTrackUrl.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34200TrackDownloadListener implements TrackInfoLoader.ResultListener {

    final Audio34200 activity;
    final AudioItem item;

    Audio34200TrackDownloadListener(Audio34200 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastMetadata result) {
        activity.showTrackInfo(item, result);
    }

    /**
     * Only -3 and -1 record the URL. Any other value leaves lastInvalidTrackUrl unchanged.
     */
    @Override
    public final void onError(String url, int contentLength) {
        // Remember the URL for these error codes
        if (contentLength == -3 ||
                contentLength == -1) {
            activity.lastInvalidTrackUrl = url;
        }
    }
}
