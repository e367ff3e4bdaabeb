/*
 * Receives a TrackInfoLoader outcome for one selected item and passes it to its Audio34190
 * activity. The error HTML is recorded only for codes -3 and -1.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34190TrackDownloadListener implements TrackInfoLoader.ResultListener {
    final Audio34190 audio;
    final AudioItem item;

    Audio34190TrackDownloadListener(Audio34190 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastMetadata result) {
        // The item goes with the result so the activity can match it to the selection.
        audio.onTrackInfoLoaded(item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the HTML. All other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = html;
        }
    }
}
