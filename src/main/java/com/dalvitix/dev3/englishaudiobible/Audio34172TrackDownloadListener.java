/*
 * Forwards a track-info load's outcome to an Audio34172 screen. A result goes to its showTrackInfo
 * with the item fixed at construction, and some errors store their text as the screen's
 * lastBadUrl.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34172TrackDownloadListener implements TrackInfoLoader.ResultListener {
    final Audio34172 owner;
    final AudioItem item;

    Audio34172TrackDownloadListener(Audio34172 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastMetadata result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 record the failing URL. Other codes are ignored here.
        if (-3 == i || -1 == i) {
            owner.lastBadUrl = s;
        }
    }
}
