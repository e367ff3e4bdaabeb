/*
 * Relays TrackInfoLoader callbacks to an Audio113407 screen. A result goes to showTrackInfo with
 * the item given at construction. An error may keep the string passed to onError in lastBadHtml.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113407TrackDownloadListener implements TrackInfoLoader.ResultListener
{
    final Audio113407 activity;
    final AudioItem item;

    Audio113407TrackDownloadListener(Audio113407 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastMetadata result)
    {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int status)
    {
        // Only statuses -3 and -1 keep the returned HTML in lastBadHtml. Any other error code
        // leaves the activity untouched.
        if (status == -3 ||
            status == -1)
        {
            activity.lastBadHtml = html;
        }
    }
}
