package com.dalvitix.dev3.englishaudiobible;

final class TrackInfoResultListener implements Audio34200_TrackInfoLoader.ResultListener {

    final Audio34200 activity;
    final AudioItem item;

    TrackInfoResultListener(Audio34200 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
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
