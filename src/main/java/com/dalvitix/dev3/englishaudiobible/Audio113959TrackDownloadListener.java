/*
 * Per-lookup listener that binds one AudioItem to an Audio113959, so TrackInfoLoader's result or
 * error text ends up on that owner.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Routes track info results from TrackInfoLoader to the owning Audio113959 for the given item.
 */
final class Audio113959TrackDownloadListener implements TrackInfoLoader.ResultListener {
    final Audio113959 owner;
    final AudioItem item;

    Audio113959TrackDownloadListener(Audio113959 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastMetadata trackResult) {
        // The item is the one captured at construction, so the result is shown for the item the
        // lookup started with.
        owner.showTrackInfo(this.item, trackResult);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 keep the string; all other codes are ignored.
        if (i == -3 || i == -1) {
            owner.lastInvalidHtml = str;
        }
    }
}
