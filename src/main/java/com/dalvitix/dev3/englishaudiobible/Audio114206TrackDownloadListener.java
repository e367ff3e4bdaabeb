/*
 * Passes the outcome of a TrackInfoLoader request for one AudioItem back to its Audio114206
 * screen: a result goes to showTrackInfo, and some errors are recorded in lastBadHtml.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114206TrackDownloadListener implements TrackInfoLoader.ResultListener {
    final Audio114206 outer;
    final AudioItem track;

    Audio114206TrackDownloadListener(Audio114206 outer, AudioItem track) {
        this.outer = outer;
        this.track = track;
    }

    @Override
    public final void onResult(ShoutcastMetadata track) {
        // this.track is the item given at construction; the bare track is the fetched metadata
        // parameter that shadows it.
        outer.showTrackInfo(this.track, track);
    }

    @Override
    public final void onError(String description, int errorType) {
        // Only error types -1 and -3 keep the description. Other errors are ignored.
        if (errorType == -1 || errorType == -3) {
            outer.lastBadHtml = description;
        }
    }
}
