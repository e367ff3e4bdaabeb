/*
 * Handles a finished media-metadata lookup for the captured item. It closes dialog 3, clears
 * trackInfoTask and trackInfoItem, and copies the item's title and description plus any metadata
 * into the trackInfo fields. It resets the scroll offset, then opens dialog 2 and logs the event.
 */
package com.dalvitix.dev3.englishaudiobible;

/*package*/ final class Audio34198TrackInfoCallback implements MetadataCallback{
    Audio34198TrackInfoCallback(final Audio34198 _audio, final AudioItem item) { audio = _audio; this.item = item; }
    final Audio34198 audio;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Closes dialog 3 before dialog 2 is shown with the loaded details.
        audio.removeDialog(3);
        // The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            // With no metadata, artist, album and year are set to empty strings rather than left
            // unset.
            audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Reset to 0 so the dialog opened below does not reuse a scroll offset kept from an
        // earlier display.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
