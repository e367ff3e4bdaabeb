/*
 * Passes the outcome of a TrackInfoLoader request for one AudioItem back to its Audio113943,
 * either as a result shown with that item or as an error that may be recorded.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113943TrackDownloadListener implements com.dalvitix.dev3.englishaudiobible.TrackInfoLoader.ResultListener
{

    final Audio113943 activity;
    final AudioItem item;

    @Override
    public final void onResult(ShoutcastMetadata trackresult)
    {
        // The item captured at construction is paired with the result, so the activity knows which
        // track the metadata belongs to.
        activity.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 record the URL as the last invalid track; any other error is
        // ignored.
        if (i == -3 || i == -1)
        {
            activity.lastBadHtml = s;
        }
    }

    Audio113943TrackDownloadListener(Audio113943 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }
}
