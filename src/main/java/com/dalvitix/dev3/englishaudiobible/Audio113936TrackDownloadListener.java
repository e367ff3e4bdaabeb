/*
 * Bridges a TrackInfoLoader to Audio113936 for one AudioItem. A result is passed to
 * activity.showTrackMetadata together with the stored item, while errors are filtered by code in
 * onError.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113936TrackDownloadListener implements TrackInfoLoader.ResultListener {
    final Audio113936 activity;
    /**
     * Fixed at construction; each result is reported against this item.
     */
    final AudioItem item;

    Audio113936TrackDownloadListener(final Audio113936 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastMetadata result) {
        activity.showTrackMetadata(item, result);
    }

    @Override
    public final void onError(final String result, final int statusCode) {
        // Only codes -1 and -3 record the result string as lastInvalidHtmlUrl; every other code is
        // ignored.
        switch (statusCode) {
            case -1:
            case -3:
                activity.lastInvalidHtmlUrl = result;
                break;
        }
    }
}
