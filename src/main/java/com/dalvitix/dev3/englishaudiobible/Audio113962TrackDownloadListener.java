/*
 * Per-lookup listener binding one AudioItem to an Audio113962, so TrackInfoLoader's outcome is
 * routed back to that activity.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Forwards one item's downloaded metadata to showTrackInfo together with that item.
 */
final class Audio113962TrackDownloadListener implements TrackInfoLoader.ResultListener {
    final Audio113962 activity;
    final AudioItem item;

    Audio113962TrackDownloadListener(Audio113962 owner, AudioItem ai) {
        this.activity = owner;
        this.item = ai;
    }

    @Override
    public final void onResult(ShoutcastMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int taskStatus) {
        // Only statuses -3 and -1 record the URL; all others are ignored.
        if (taskStatus == -3 || taskStatus == -1) {
            // The onError parameter named url is what lands in lastBadHtml; a later qualifying
            // error overwrites it.
            this.activity.lastBadHtml = url;
        }
    }
}
