/*
 * Sends a track info lookup result for one item to Audio113947. onResult passes the item and the
 * result to loadTrackInfo, and onError may record the failing string in lastInvalidUrl.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113947TrackDownloadListener implements TrackInfoLoader.ResultListener {
    final Audio113947 activity;
    final AudioItem item;

    Audio113947TrackDownloadListener(final Audio113947 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastMetadata target) {
        activity.loadTrackInfo(item, target);
    }

    @Override
    public final void onError(final String item, final int mediaError) {
        // Only codes -3 and -1 record the failing String as the last invalid URL. Other codes are
        // ignored.
        if (mediaError == -3 || mediaError == -1) {
            // Here item is the String parameter, which shadows the AudioItem field of the same
            // name.
            activity.lastInvalidUrl = item;
        }
    }
}
