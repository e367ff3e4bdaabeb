/*
 * Connects a TrackInfoLoader lookup for one AudioItem to an Audio113942 screen. Results reach
 * showTrackInfo together with that item, and some errors are kept in lastInvalidUrl.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113942TrackDownloadListener implements TrackInfoLoader.ResultListener
{
    final AudioItem item;
    final Audio113942 audio;

    Audio113942TrackDownloadListener(final Audio113942 audio, final AudioItem item)
    {
        // Both references are fixed at construction, so each listener serves a single lookup for a
        // single item.
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastMetadata result)
    {
        // Forwards the result together with the item it was requested for.
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String loadedTrackName, final int errorCode)
    {
        // Only codes -3 and -1 record the track name as lastInvalidUrl. Other codes are ignored.
        if ((errorCode == -3) || (errorCode == -1))
        {
            audio.lastInvalidUrl = loadedTrackName;
        }
    }
}
