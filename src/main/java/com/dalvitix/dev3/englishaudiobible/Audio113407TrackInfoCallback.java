/*
 * Turns tag results into the info dialog of an Audio113407 screen. It drops the progress dialog,
 * then clears the running task and the pending item so they are neither saved nor reused. Next it
 * copies the tags and the item's title and description, shows dialog 2 and logs the event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113407TrackInfoCallback implements MetadataCallback
{
    final Audio113407 activity;
    final AudioItem item;

    Audio113407TrackInfoCallback(Audio113407 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        activity.removeDialog(3);
        activity.currentTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year, so values from an earlier track do not
        // linger.
        if (metadata != null)
        {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Tag reads carry no station data, so the station section is always blank on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
