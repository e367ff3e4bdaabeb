package com.dalvitix.dev3.englishaudiobible;

final class Podcast18299$16 implements MetadataCallback {
    final Podcast18299 this$0;
    final AudioItem val$item;

    Podcast18299$16(Podcast18299 arg1, AudioItem arg2) {
        this.this$0 = arg1;
        this.val$item = arg2;
    }

    /**
     * Missing metadata leaves artist, album and year empty, so nothing carries over from an
     * earlier item.
     */
    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.this$0.removeDialog(3);
        Podcast18299.access$3800(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if(metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        // The Shoutcast field is cleared for every item shown here.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Podcast18299.access$3600(this.this$0);
        this.this$0.showingTrackInfo = true;
        Podcast18299.access$4000(this.this$0);
        this.this$0.showDialog(2);
        // The event label records that the info came from metadata.
        Analytics.sendEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
