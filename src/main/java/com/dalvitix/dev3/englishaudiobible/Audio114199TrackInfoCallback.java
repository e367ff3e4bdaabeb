/*
 * A MetadataCallback bound to one Audio114199 and one AudioItem. When metadata arrives it removes
 * dialog 3, clears the owner's infoTask, and copies the item's title and description plus any
 * artist, album and year into the owner's track fields. It then marks track info as showing, shows
 * dialog 2 and logs the event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114199TrackInfoCallback
    implements MetadataCallback
{

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackTitle = item.title;
        // Null metadata blanks artist, album and year so values from a previously shown track are
        // not left in the dialog.
        if(trackmetadata != null)
        {
            owner.trackArtist = trackmetadata.artist;
            owner.trackAlbum = trackmetadata.album;
            owner.trackYear = trackmetadata.year;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // All fields are set before showDialog so the dialog shows this item's values.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.pendingItem = null;
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio114199 owner;
    final AudioItem item;

    Audio114199TrackInfoCallback(Audio114199 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }
}
