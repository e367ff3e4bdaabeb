package com.dalvitix.dev3.englishaudiobible;

final class Audio26561$17 implements MetadataCallback {
    final Audio26561 outer;
    final AudioItem item;

    Audio26561$17(Audio26561 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Removes dialog 3 and clears the pending lookup before the track fields are filled and
        // dialog 2 is shown.
        this.outer.removeDialog(3);
        Audio26561.clearPendingTrackInfo(this.outer);
        this.outer.trackTitle = this.item.title;
        // Null metadata blanks artist, album and year, so values from a previous track are not
        // shown.
        if (metadata != null) {
            this.outer.trackArtist = metadata.artist;
            this.outer.trackAlbum = metadata.album;
            this.outer.trackYear = metadata.year;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }

        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        Audio26561.refreshTrackInfoViews(this.outer);
        // showingTrackInfo is set before updateTrackInfoState() runs. The Runnable variant uses
        // the reverse order.
        this.outer.showingTrackInfo = true;
        Audio26561.updateTrackInfoState(this.outer);
        this.outer.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
