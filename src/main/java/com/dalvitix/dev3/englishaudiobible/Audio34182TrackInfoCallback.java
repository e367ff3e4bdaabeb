/*
 * Completes an Audio34182 metadata fetch for one item. The progress dialog is removed,
 * pendingLoader and pendingItem are cleared, and the item's own title and description are paired
 * with whatever artist, album and year the metadata holds.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Fills the track info fields from loaded metadata and then shows dialog 2.
 */
final class Audio34182TrackInfoCallback implements MetadataCallback {
    final Audio34182 audio;
    final AudioItem item;

    Audio34182TrackInfoCallback(final Audio34182 englishaudiobible, AudioItem item) {
        this.audio = englishaudiobible;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.audio.removeDialog(3);
        this.audio.pendingLoader = null;
        this.audio.trackInfoTitle = this.item.title;
        // Example: null metadata gives three empty strings, so no value from an earlier track
        // survives in these fields.
        if (metadata != null) {
            this.audio.trackInfoArtist = metadata.artist;
            this.audio.trackInfoAlbum = metadata.album;
            this.audio.trackInfoYear = metadata.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // This path never has shoutcast data, so the field is blanked.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.pendingItem = null;
        this.audio.showingTrackInfo = true;
        this.audio.trackInfoScrollY = 0;
        // Every field is set before showDialog, which builds the dialog from them.
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
