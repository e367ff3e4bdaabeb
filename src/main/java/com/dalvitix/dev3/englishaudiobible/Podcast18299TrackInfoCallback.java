package com.dalvitix.dev3.englishaudiobible;

final class Podcast18299TrackInfoCallback implements MetadataCallback {
    final Podcast18299 this$0;
    final AudioItem val$item;

    Podcast18299TrackInfoCallback(Podcast18299 arg1, AudioItem arg2) {
        this.this$0 = arg1;
        this.val$item = arg2;
    }

    /**
     * Missing metadata leaves artist, album and year empty, so nothing carries over from an
     * earlier item.
     */
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.this$0.removeDialog(3);
        // The lookup is over, so it is no longer pending.
        this.this$0.runningTask = null;
        this.this$0.pendingTrack = null;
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
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        // The event label records that the info came from metadata.
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
