package com.dalvitix.dev3.englishaudiobible;

final class TrackInfoDownloadListener implements TrackInfoLoader.DownloadListener {
    final Audio34210 owner;
    final AudioItem item;

    TrackInfoDownloadListener(Audio34210 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        Audio34210.access$2900(owner, item, result);
    }

    @Override
    public final void onError(String errorUrl, int status) {
        // Only statuses -3 and -1 record the URL. All other error statuses are ignored.
        if (status == -3 || status == -1)
            owner.lastInvalidUrl = errorUrl;
    }

}
