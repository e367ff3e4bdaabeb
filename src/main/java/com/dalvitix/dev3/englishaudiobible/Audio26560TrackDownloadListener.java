/*
 * Binds one AudioItem to a TrackInfoLoader request for Audio26560, so the ShoutcastMetadata that
 * arrives in onResult is shown by showTrackInfo against the item it belongs to.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * A successful download updates the player. Only error codes -3 and -1 record the url as
 * lastInvalidUrl; other errors are ignored.
 */
final class Audio26560TrackDownloadListener implements TrackInfoLoader.ResultListener {
    final Audio26560 outer;
    final AudioItem item;

    Audio26560TrackDownloadListener(Audio26560 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int error) {
        if (error == -3 || error == -1) {
            outer.lastInvalidUrl = url;
        }
    }
}
