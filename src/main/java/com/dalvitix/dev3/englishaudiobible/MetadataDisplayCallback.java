package com.dalvitix.dev3.englishaudiobible;

final class MetadataDisplayCallback implements MetadataCallback
{
    final AudioItem item;
    final Audio113937 audio;

    MetadataDisplayCallback(final Audio113937 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata)
    {
        audio.removeDialog(3);
        audio.dismissLoadingDialog();
        audio.trackInfoTitle = item.title;
        if (metadata != null)
        {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        }
        else
        {
            // Null metadata blanks artist, album and year so values from an earlier track are not
            // shown.
            audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The views are refreshed from the fields set above before dialog 2 is shown.
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
