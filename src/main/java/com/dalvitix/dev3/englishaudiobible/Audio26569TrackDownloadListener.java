/*
 * Relays the outcome of a stream metadata lookup for one item back to the Audio26569 activity. A
 * result goes to showTrackInfo together with the item captured at construction, while an error can
 * at most record the response text on the activity.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio26569TrackDownloadListener implements TrackInfoLoader.ResultListener {
    final Audio26569 activity;
    final AudioItem item;

    Audio26569TrackDownloadListener(Audio26569 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastMetadata trackResult) {
        this.activity.showTrackInfo(this.item, trackResult);
    }

    @Override
    public final void onError(String invalidJson, int responseCode) {
        // Only codes -3 and -1 keep the response text in lastInvalidHtml. Other errors are dropped
        // without a message.
        if (responseCode == -3 || responseCode == -1) {
            this.activity.lastInvalidHtml = invalidJson;
        }
    }
}
