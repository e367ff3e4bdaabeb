/*
 * MetadataCallback for Audio34207 that turns a finished metadata lookup into dialog 2. It removes
 * dialog 3, clears infoTask and pendingItem, and writes the item's title and description plus
 * artist, album and year from the metadata into the activity before showDialog(2).
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Opens the track info dialog for one item using media metadata.
 */
final class Audio34207TrackInfoCallback implements MetadataCallback
{
    final Audio34207 audio;
    final AudioItem item;

    Audio34207TrackInfoCallback(final Audio34207 activity, final AudioItem item)
    {
        audio = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata( TrackMetadata metadata )
    {
        // Dismisses dialog 3 and ends the lookup, so the task and pending item are cleared.
        audio.removeDialog( 3 );
        audio.infoTask = null; audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        // With null metadata the dialog still opens, showing the item's title and description and
        // blank artist, album and year.
        if ( metadata != null )
        {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Only artist, album and year are read from metadata, so the shoutcast field is blank on
        // this path whether or not metadata is present.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Reset so the dialog does not reuse the scroll position of a track shown earlier.
        audio.trackInfoScrollY = 0;
        // Set before showDialog(2), so the flag is already true while the dialog is created and
        // prepared.
        audio.showingTrackInfo = true;
        audio.showDialog( 2 );
        // The MediaMetadata label separates this path from the error tasks, which log Error
        // (AssetFileDescriptor).
        Analytics.trackEvent( "Audio", "Show Track Info", "MediaMetadata" );
    }
}
