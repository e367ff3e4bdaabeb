package com.dalvitix.dev3.englishaudiobible;

/**
 * Forwards one item's downloaded metadata to access$2900 together with that item.
 */
final class Audio113962$16 implements MetadataFetchTask.DownloadListener {
    final Audio113962 activity;
    final AudioItem item;

    Audio113962$16(Audio113962 this$0, AudioItem ai) {
        this.activity = this$0;
        this.item = ai;
    }

    @Override
    public final void onMetadataDownloaded(TrackMetadata2 metadata) {
        Audio113962.access$2900(this.activity, this.item, metadata);
    }

    @Override
    public final void onStatusChanged(String url, int taskStatus) {
        // Only statuses -3 and -1 record the URL; all others are ignored.
        if (taskStatus == -3 || taskStatus == -1) {
            this.activity.lastInvalidUrl = url;
        }
    }
}
