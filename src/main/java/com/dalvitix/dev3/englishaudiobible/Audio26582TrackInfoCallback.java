/*
 * Fills an Audio26582 screen's track-info fields from a metadata result and opens its info dialog
 * 2. Title and description always come from the item fixed at construction. Artist, album and year
 * come from the metadata, or are blanked when it is null. The loader and pending item are cleared,
 * so the fetch counts as finished.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio26582TrackInfoCallback implements MetadataCallback {

    final AudioItem item;
    final Audio26582 audio;

    Audio26582TrackInfoCallback(Audio26582 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    /**
     * The progress dialog is removed and the loader stopped before the info panel is filled and
     * dialog 2 is shown.
     */
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.trackTitle = this.item.title;
        if (metadata != null) {
            this.audio.trackArtist = metadata.artist;
            this.audio.trackAlbum = metadata.album;
            this.audio.trackYear = metadata.year;
        } else {
            this.audio.trackAlbum = "";
            this.audio.trackArtist = "";
            this.audio.trackYear = "";
        }
        // Stream statistics never come from this path.
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.pendingItem = null;
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
