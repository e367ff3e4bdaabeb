/*
 * Adapts TrackInfoLoader results for an Audio113940 screen. onResult forwards the metadata to
 * showTrackInfo along with the AudioItem bound at construction, and onError may record its text in
 * lastBadPage.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113940TrackDownloadListener implements TrackInfoLoader.ResultListener {
    final Audio113940 owner;
    final AudioItem item;

    Audio113940TrackDownloadListener(Audio113940 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastMetadata result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String src, int err) {
        // Only codes -1 and -3 record src as lastBadPage; any other error code is dropped without
        // effect.
        if (err == -3 || err == -1) {
            this.owner.lastBadPage = src;
        }
    }
}
