package com.dalvitix.dev3.englishaudiobible;

final class Podcast18299TrackInfoErrorTask implements Runnable {
    final Podcast18299 this$0;
    final AudioItem val$item;

    Podcast18299TrackInfoErrorTask(Podcast18299 arg1, AudioItem arg2) {
        this.this$0 = arg1;
        this.val$item = arg2;
    }

    /**
     * Shows track info with only title and description, leaving every metadata field empty.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
