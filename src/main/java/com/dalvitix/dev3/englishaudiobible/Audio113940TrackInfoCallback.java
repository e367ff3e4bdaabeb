package com.dalvitix.dev3.englishaudiobible;

final class Audio113940TrackInfoCallback implements MetadataCallback {
    final /* synthetic */ Audio113940 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio113940TrackInfoCallback(Audio113940 audio113940, AudioItem audioItem) {
        this.this$0 = audio113940;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        } else {
            // Cleared rather than left alone so a previous track's artist, album and year never
            // carry over when metadata is null.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
