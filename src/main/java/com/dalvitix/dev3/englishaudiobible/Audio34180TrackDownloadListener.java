/*
 * Listener given to TrackInfoLoader for one AudioItem. Success passes the result with that item to
 * the activity's loadTrackInfo, and some error codes store the returned HTML.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34180TrackDownloadListener implements TrackInfoLoader.ResultListener
{
    final Audio34180 activity;
    final AudioItem item;

    Audio34180TrackDownloadListener(Audio34180 activitymainplayer, AudioItem audioitem)
    {
        activity = activitymainplayer;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastMetadata result)
    {
        // Unlike the error path, every result reaches the activity.
        activity.loadTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only error codes -3 and -1 keep the returned html on the activity. Any other error code
        // is ignored.
        if(errorCode == -3 || errorCode == -1)
        {
            activity.lastBadHtml = html;
            return;
        }
    }
}
