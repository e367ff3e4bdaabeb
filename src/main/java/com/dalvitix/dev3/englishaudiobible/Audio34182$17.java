package com.dalvitix.dev3.englishaudiobible;

/**
 * Fills the track info fields from loaded metadata and then shows dialog 2.
 */
final class Audio34182$17 implements MetadataCallback {
    final Audio34182 audio;
    final AudioItem item;

    Audio34182$17(final Audio34182 englishaudiobible, AudioItem item) {
        this.audio = englishaudiobible;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.audio.removeDialog(3);
        Audio34182.access$4500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.audio.trackInfoArtist = metadata.artist;
            this.audio.trackInfoAlbum = metadata.album;
            this.audio.trackInfoYear = metadata.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio34182.access$4300(this.audio);
        this.audio.showingTrackInfo = true;
        Audio34182.access$4700(this.audio);
        // Every field is set before showDialog, which builds the dialog from them.
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
