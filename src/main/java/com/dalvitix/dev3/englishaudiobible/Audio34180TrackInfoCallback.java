/*
 * Applies a finished metadata lookup for one AudioItem to the activity. It closes dialog 3, clears
 * infoTask, and writes the title, artist, album, year, Shoutcast, description and scroll. It then
 * clears pendingItem, shows dialog 2 and logs a MediaMetadata event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34180TrackInfoCallback implements MetadataCallback
{

    final Audio34180 activity;
    final AudioItem item;

    Audio34180TrackInfoCallback(Audio34180 activitymainplayer, AudioItem audioitem)
    {
        activity = activitymainplayer;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        // Dialog 3 and the toast callback are cleared before the info fields are filled and dialog
        // 2 is shown.
        activity.removeDialog(3);
        activity.infoTask = null;
        // The title always comes from the item, not from the metadata.
        activity.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year as empty strings, never null.
        if(trackmetadata != null)
        {
            activity.trackInfoArtist = trackmetadata.artist;
            activity.trackInfoAlbum = trackmetadata.album;
            activity.trackInfoYear = trackmetadata.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Fills the same fields as TrackInfoErrorRunnable, so keep the two in step when a field is
        // added.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // A zero scroll makes dialog 2 open at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // Cleared once the fields are set, so the lookup is no longer pending when dialog 2 opens.
        activity.pendingItem = null;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
