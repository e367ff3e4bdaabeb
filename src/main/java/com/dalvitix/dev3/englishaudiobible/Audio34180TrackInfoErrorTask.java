/*
 * Fills Audio34180's track info fields from the item alone and opens dialog 2 after removing
 * progress dialog 3. Clearing infoTask and pendingItem ends the pending fetch, so nothing refers
 * to it afterwards.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34180TrackInfoErrorTask
    implements Runnable
{

    final Audio34180 activity;
    final AudioItem item;

    Audio34180TrackInfoErrorTask(Audio34180 activitymainplayer, AudioItem audioitem)
    {
        activity = activitymainplayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Reset so the new text opens at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
