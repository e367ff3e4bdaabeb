package com.dalvitix.dev3.englishaudiobible;

final class Audio114207TrackInfoErrorTask implements Runnable {
    final  Audio114207 this$0;
    final  AudioItem val$item;

    Audio114207TrackInfoErrorTask(Audio114207 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.pendingItem = null;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        // This event label tells the fallback path apart from the metadata path.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
