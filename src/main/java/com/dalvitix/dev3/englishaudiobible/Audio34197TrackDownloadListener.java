/*
 * Receives a TrackInfoLoader outcome for the item captured at construction. A result is passed to
 * the activity's loadTrackInfo together with that item. An error may store its text in
 * lastInvalidTrackHtml.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Passes track info results on to loadTrackInfo for the captured item.
 */
final class Audio34197TrackDownloadListener
implements TrackInfoLoader.ResultListener {
    final Audio34197 audio;
    final AudioItem item;

    Audio34197TrackDownloadListener(Audio34197 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastMetadata trackResult) {
        this.audio.loadTrackInfo(this.item, trackResult);
    }

    @Override
    public final void onError(String string, int n) {
        
        // Only codes -1 and -3 fall through to store the message. Any other code returns and
        // changes nothing.
        switch (n) {
            default: {
                return;
            }
            case -1: 
            case -3: 
        }
        // For example, n = -3 reaches this line and stores string, while n = 0 takes the default
        // branch and returns first.
        this.audio.lastInvalidTrackHtml = string;
    }
}
