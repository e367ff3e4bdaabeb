package com.dalvitix.dev3.englishaudiobible;

final class Audio113958TrackInfoErrorTask implements Runnable {
    final Audio113958 this$0;
    final AudioItem val$item;

    Audio113958TrackInfoErrorTask(Audio113958 paramAudio113958, AudioItem paramAudioItem) {
        this.this$0 = paramAudio113958;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Fallback with only the item's title and description; the other fields are cleared so a
        // previous track's values do not show.
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
