package com.dalvitix.dev3.englishaudiobible;

final class Audio113940TrackInfoErrorTask implements Runnable {
    final /* synthetic */ Audio113940 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio113940TrackInfoErrorTask(Audio113940 audio113940, AudioItem audioItem) {
        this.this$0 = audio113940;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // With no metadata, only title and description are shown; the analytics label marks this
        // path apart from the MediaMetadata one.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
