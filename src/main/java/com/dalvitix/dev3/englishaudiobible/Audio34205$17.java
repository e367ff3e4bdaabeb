package com.dalvitix.dev3.englishaudiobible;

final class Audio34205$17 implements MetadataCallback {
    final Audio34205 owner;
    final AudioItem  item;

    Audio34205$17(Audio34205 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    /**
     * A null metadata value blanks artist, album and year so no values carry over from an earlier
     * track. Shoutcast is always cleared. showingTrackInfo is set before dialog 2 is shown.
     */
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.owner.removeDialog(3);
        Audio34205.access$4500(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;

        Audio34205.access$4300(this.owner);
        this.owner.showingTrackInfo = true;
        Audio34205.access$4700(this.owner);
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
