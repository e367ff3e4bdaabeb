/*
 * Metadata callback that fills the track-info fields of an Audio34197 with the item's title and
 * description and, when metadata arrived, its artist, album and year, then shows dialog 2 and logs
 * an analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34197$17
implements MetadataCallback {
    final Audio34197 audio;
    final AudioItem item;

    Audio34197$17(Audio34197 audio2, AudioItem audioItem) {
        this.audio = audio2;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.audio.removeDialog(3);
        Audio34197.resetTrackInfoState(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // Null metadata still shows the dialog, with artist, album and year set to empty strings.
        if (trackMetadata != null) {
            this.audio.trackInfoArtist = trackMetadata.artist;
            this.audio.trackInfoAlbum = trackMetadata.album;
            this.audio.trackInfoYear = trackMetadata.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio34197.updateTrackInfoViews(this.audio);
        this.audio.showingTrackInfo = true;
        Audio34197.dismissTrackInfoState(this.audio);
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
