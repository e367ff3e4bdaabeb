package com.dalvitix.dev3.englishaudiobible;

final class TrackInfoMetadataCallback implements MetadataListener
{
    final Audio34203 owner;
    final AudioItem item;

    TrackInfoMetadataCallback(Audio34203 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.clearTrackDisplay();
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
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // Listeners are notified only after every field has been filled.
        owner.notifyTrackInfoChanged();
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
