/*
 * Completes a metadata lookup on Audio113937. It closes dialog 3, nulls trackInfoTask and
 * pendingTrackInfoItem, and copies the item's title and description plus the metadata's artist,
 * album and year into the trackInfo fields. It then opens dialog 2 and logs a MediaMetadata event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113937TrackInfoCallback implements MetadataCallback
{
    final AudioItem item;
    final Audio113937 audio;

    Audio113937TrackInfoCallback(final Audio113937 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata)
    {
        audio.removeDialog(3);
        // Both owner fields are nulled before the dialog opens, so later code sees them empty.
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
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
        // Shoutcast text is always blank on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
