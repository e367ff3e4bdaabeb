/*
 * Handles the end of a media metadata lookup for Audio26576. Progress dialog 3 is removed and
 * infoTask is cleared first. The info fields are then filled, with title and description from the
 * captured item, the scroll offset is reset to 0, showingTrackInfo is set and gettingInfoItem is
 * cleared, so that everything dialog 2 reads is in place before showDialog(2) runs.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Fills the track info fields from media metadata and shows the dialog. A null result blanks
 * artist, album and year so values from an earlier track do not remain.
 */
final class Audio26576TrackInfoCallback implements MetadataCallback {
    final Audio26576 audio;
    final AudioItem item;

    Audio26576TrackInfoCallback(Audio26576 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.infoTitle = item.title;
        if (metadata != null)
        {
            audio.infoArtist = metadata.artist;
            audio.infoAlbum = metadata.album;
            audio.infoYear = metadata.year;
        }
        else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.gettingInfoItem = null;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
