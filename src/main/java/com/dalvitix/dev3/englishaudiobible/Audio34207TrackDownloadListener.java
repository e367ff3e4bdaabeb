/*
 * Receives the outcome of one TrackInfoLoader request for Audio34207. The item is fixed at
 * construction, so a result always reaches showTrackInfo paired with that item. onError shows
 * nothing to the user and touches no dialog.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Passes track info results for one item to Audio34207 and remembers source URLs that failed.
 */
final class Audio34207TrackDownloadListener implements TrackInfoLoader.ResultListener
{
    final Audio34207 audio;
    final AudioItem item;

    Audio34207TrackDownloadListener(final Audio34207 activity, final AudioItem item)
    {
        audio = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastMetadata trackResult)
    {
        // trackResult is passed on exactly as received, null included.
        audio.showTrackInfo( item, trackResult );
    }

    @Override
    public final void onError(String sourceUrl, int mStatusCode)
    {
        switch ( mStatusCode )
        {
            // Codes -1 and -3 record sourceUrl as lastBadUrl. Every other code leaves it
            // unchanged.
            case -1:
            case -3:
            {
                audio.lastBadUrl = sourceUrl;
                break;
            }
            default:
            {
                break;
            }
        }
    }
}
