package com.dalvitix.dev3.englishaudiobible;

final class MetadataLoadListener implements MetadataCallback
{
    final AudioItem item;
    final Audio113942 audio;

    MetadataLoadListener(final Audio113942 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.assureTrackInfoLayout();

        // Missing metadata becomes empty strings rather than null, and the shoutcast field is
        // always blank here.
        final String NO_METADATA = "";

        audio.trackInfoTitle = item.title;
        if (metadata != null)
        {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        }
        else
        {
            audio.trackInfoArtist = NO_METADATA;
            audio.trackInfoAlbum = NO_METADATA;
            audio.trackInfoYear = NO_METADATA;
        }
        audio.trackInfoShoutcast = NO_METADATA;
        audio.trackInfoDescription = item.description;

        // All fields are set before preparing labels and refreshing, so dialog 2 shows the new
        // values.
        audio.prepareMetadataLables();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfo();
        audio.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
