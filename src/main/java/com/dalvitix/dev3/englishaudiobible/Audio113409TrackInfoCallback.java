/*
 * Takes the metadata read for one AudioItem and copies it, with the item's own title and
 * description, into the owner's trackInfo fields, then opens dialog 2 to show them. It also nulls
 * the owner's trackInfoLoader and pendingTrackInfoItem and logs an analytics event labelled
 * MediaMetadata.
 */
package com.dalvitix.dev3.englishaudiobible;

// Referenced classes of package com.dalvitix.dev3.englishaudiobible:
//            MetadataCallback, Audio113409, AudioItem

final class Audio113409TrackInfoCallback implements MetadataCallback
{

    final Audio113409 owner;
    final AudioItem track;

    Audio113409TrackInfoCallback(Audio113409 audio, AudioItem item)
    {
        owner = audio;
        track = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        // Both owner fields are nulled here, before the dialog opens, so later code sees them
        // empty.
        owner.trackInfoLoader = null; owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = track.title;
        // Null metadata clears artist, album and year, so the previous track's values never appear
        // in the dialog.
        if(trackmetadata != null)
        {
            owner.trackInfoArtist = trackmetadata.artist;
            owner.trackInfoAlbum = trackmetadata.album;
            owner.trackInfoYear = trackmetadata.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast text is always blank on this path, and the scroll offset is reset to 0 rather
        // than kept from the last track shown.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.trackInfoScrollY = 0;
        // All trackInfo fields are set before showDialog(2), which displays them.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
