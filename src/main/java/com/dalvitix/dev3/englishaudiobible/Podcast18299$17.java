package com.dalvitix.dev3.englishaudiobible;

final class Podcast18299$17 implements Runnable {
    final Podcast18299 this$0;
    final AudioItem val$item;

    Podcast18299$17(Podcast18299 arg1, AudioItem arg2) {
        this.this$0 = arg1;
        this.val$item = arg2;
    }

    /**
     * Shows track info with only title and description, leaving every metadata field empty. Unlike
     * the metadata path, access$4000 runs before the fields are set.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Podcast18299.access$3800(this.this$0);
        Podcast18299.access$4000(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Podcast18299.access$3600(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.sendEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
