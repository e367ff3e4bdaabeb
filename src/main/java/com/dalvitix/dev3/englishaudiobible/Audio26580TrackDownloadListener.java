/*
 * Listener for one item's stream info lookup on an Audio26580 activity: results go to
 * showTrackInfo with the stored item, and errors can only set the activity's lastBadHtml.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio26580TrackDownloadListener implements TrackInfoLoader.ResultListener
{
    final Audio26580 owner;
    final AudioItem item;

    Audio26580TrackDownloadListener(Audio26580 audio, AudioItem item)
    {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastMetadata trackresult)
    {
        this.owner.showTrackInfo(this.item, trackresult);
    }

    @Override
    public final void onError(String errorString, int errorCode)
    {
        // Only codes -3 and -1 keep the error text in lastBadHtml; every other error is ignored.
        if (errorCode == -3 || errorCode == -1)
        {
            owner.lastBadHtml = errorString;
        }
    }
}
