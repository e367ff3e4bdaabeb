package com.dalvitix.dev3.englishaudiobible;

// Error Retrieving Metadata
final class Audio34186$18 implements Runnable {
    final AudioItem val$a;
    final Audio34186 activity;

Audio34186$18(Audio34186 audio, AudioItem audioItem) {
    this.activity = audio;
    this.val$a = audioItem; }

    @Override
    public final void run() {
        // This mirrors the metadata path with all metadata fields empty. Title and description
        // still come from the item, so dialog 2 is shown.
        this.activity.removeDialog(3);
        Audio34186.access$4500(this.activity);
        Audio34186.access$4700(this.activity);
        this.activity.trackInfoTitle = this.val$a.title;
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoGenre = "";
        this.activity.trackInfoExtra = "";
        this.activity.trackInfoDescription = this.val$a.description;
        Audio34186.access$4300(this.activity);
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
