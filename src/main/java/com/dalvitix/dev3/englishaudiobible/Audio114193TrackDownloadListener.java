/*
 * Bridges a TrackInfoLoader back to an Audio114193 for one AudioItem: a successful
 * ShoutcastMetadata result goes with that item to showTrackInfo, and some errors leave their HTML
 * in lastInvalidPage.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114193TrackDownloadListener implements TrackInfoLoader.ResultListener
{
    final Audio114193 audio;
    final AudioItem item;

    Audio114193TrackDownloadListener(Audio114193 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastMetadata trackResult)
    {
        // The item stored at construction pairs this result with the track it was requested for.
        audio.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only error codes -3 and -1 keep the returned HTML; other codes discard it.
        if (errorCode == -3 || errorCode == -1) {
            audio.lastInvalidPage = html;
        }
    }
}
