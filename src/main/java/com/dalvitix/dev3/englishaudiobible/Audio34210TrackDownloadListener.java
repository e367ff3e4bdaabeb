/*
 * Result listener bound to one AudioItem of Audio34210. A loaded result goes to showTrackInfo
 * paired with that item. An error is never shown to the user from here and changes no dialog.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34210TrackDownloadListener implements TrackInfoLoader.ResultListener {
    final Audio34210 owner;
    final AudioItem item;

    Audio34210TrackDownloadListener(Audio34210 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastMetadata result) {
        // result is forwarded unchanged, null included.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String errorUrl, int status) {
        // Only statuses -3 and -1 record the URL. All other error statuses are ignored.
        if (status == -3 || status == -1)
            owner.lastInvalidUrl = errorUrl;
    }

}
