/*
 * Bridges a TrackInfoLoader lookup for one AudioItem back to the Audio34185 owner, which receives
 * either the result or the failed URL.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34185TrackDownloadListener
    implements TrackInfoLoader.ResultListener
{

    final Audio34185 owner;
    final AudioItem item;

    Audio34185TrackDownloadListener(Audio34185 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 record the URL in lastBadHtml. Any other code is
        // ignored.
        if (errorCode == -3 || errorCode == -1)
        {
            owner.lastBadHtml = url;
        }
    }

    @Override
    public final void onResult(ShoutcastMetadata trackresult) {
        // The stored item is passed along, so the result is shown for the item the lookup began
        // with.
        owner.showTrackInfo(item, trackresult);
    }
}
