package com.dalvitix.dev3.englishaudiobible;

final class Audio26561$18 implements Runnable {
    final Audio26561 outer;
    final AudioItem item;

    Audio26561$18(Audio26561 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio26561.clearPendingTrackInfo(this.outer);
        // Here updateTrackInfoState() runs before showingTrackInfo becomes true.
        Audio26561.updateTrackInfoState(this.outer);
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        Audio26561.refreshTrackInfoViews(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
