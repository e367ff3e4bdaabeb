/*
 * Completes a metadata read for one AudioItem on an Audio113942 screen. onMetadata ends the lookup
 * state and writes title, artist, album, year, shoutcast and description into the screen's
 * trackInfo fields. It then raises showingTrackInfo, opens dialog 2 and logs the MediaMetadata
 * event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113942TrackInfoCallback implements MetadataCallback
{
    final AudioItem item;
    final Audio113942 audio;

    Audio113942TrackInfoCallback(final Audio113942 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        // The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;

        // Missing metadata becomes empty strings rather than null, and the shoutcast field is
        // always blank here.
        final String NO_METADATA = "";

        // The title and description always come from the item, never from the metadata.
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

        // All fields are set before dialog 2 is shown, so its onPrepareDialog shows the new
        // values.
        audio.showingTrackInfo = true;
        audio.showDialog(2);

        // The analytics label tells this path apart from the error task's AssetFileDescriptor
        // label.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
