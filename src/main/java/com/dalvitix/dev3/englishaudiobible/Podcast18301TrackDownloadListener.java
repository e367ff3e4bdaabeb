/*
 * Passes a TrackInfoLoader outcome for one AudioItem to the Podcast18301 screen. A result goes to
 * onTrackInfoLoaded along with the item this listener was built for, and an error may leave its
 * message in lastBadHtml; onError shows nothing to the user.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Podcast18301TrackDownloadListener implements TrackInfoLoader.ResultListener {
    final Podcast18301 podcast;
    final AudioItem item;

    Podcast18301TrackDownloadListener(Podcast18301 podcastIn, AudioItem itemIn) {
        this.podcast = podcastIn;
        this.item = itemIn;
    }

    @Override
    public final void onResult(ShoutcastMetadata result) {
        this.podcast.onTrackInfoLoaded(this.item, result);
    }

    @Override
    public final void onError(String message, int statusCode) {
        // Only codes -3 and -1 record the message; other errors are dropped.
        if (statusCode == -3 ||
            statusCode == -1
        ) {
            this.podcast.lastBadHtml = message;
        }
    }
}
