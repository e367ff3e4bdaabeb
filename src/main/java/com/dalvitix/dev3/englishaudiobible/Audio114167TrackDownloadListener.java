/*
 * Bound to one Audio114167 activity and one AudioItem for a single lookup, and the result is shown
 * through showTrackInfo for that same item. An error whose code is neither -3 nor -1 changes
 * nothing on the activity.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Passes successful track info to the activity; some failures instead record the URL that failed.
 */
final class Audio114167TrackDownloadListener implements TrackInfoLoader.ResultListener {
    private final Audio114167 audio;
    private final AudioItem item;


    Audio114167TrackDownloadListener(Audio114167 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastMetadata trackResult) {
        audio.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onError(String url, int resultCode) {
        // remember the URL that failed with one of these error codes
        if (resultCode == -3 || resultCode == -1) {
            audio.lastInvalidInfoUrl = url;
        }
    }
}
