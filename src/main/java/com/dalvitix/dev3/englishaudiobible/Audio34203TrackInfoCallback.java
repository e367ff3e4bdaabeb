/*
 * Completes a track info lookup when media metadata arrives. It removes dialog 3, clears the
 * pending trackInfoTask and trackInfoItem, fills every trackInfo field from the item and the
 * metadata, and shows dialog 2. All fields are written before showDialog(2), so the dialog sees
 * this item's values.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34203TrackInfoCallback implements MetadataCallback
{
    final Audio34203 owner;
    final AudioItem item;

    Audio34203TrackInfoCallback(Audio34203 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        // The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // With null metadata, artist, album and year are blanked rather than left from the
        // previous track.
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
        // Shoutcast text is always blanked here; only the metadata fields are filled on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Scroll starts at 0 for each new display.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
