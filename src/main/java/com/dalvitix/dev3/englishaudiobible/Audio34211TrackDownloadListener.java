/*
 * Connects one TrackInfoLoader request to Audio34211 for the AudioItem given at construction.
 * Errors never reach the user from here and leave every dialog as it is.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34211TrackDownloadListener implements TrackInfoLoader.ResultListener {

    final Audio34211 owner;
    final AudioItem item;

    Audio34211TrackDownloadListener(Audio34211 owner, AudioItem audioitem) {
        this.owner = owner;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastMetadata result) {
        // A result is passed on for the item this listener was created with.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the string in lastBadHtml. Other errors are ignored.
        if (i == -3 || i == -1) {
            // A later error with one of these codes overwrites the string kept from an earlier
            // one.
            owner.lastBadHtml = s;
        }
    }
}
