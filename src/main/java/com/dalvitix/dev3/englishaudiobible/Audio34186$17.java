package com.dalvitix.dev3.englishaudiobible;

// Fills the track info from the retrieved metadata
final class Audio34186$17 implements MetadataCallback {
    final AudioItem val$a;
    final Audio34186 activity;

Audio34186$17(Audio34186 audio, AudioItem audioItem) {
    this.activity = audio;
    this.val$a = audioItem; }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.activity.removeDialog(3);
        Audio34186.access$4500(this.activity);
        // Title and description always come from the audio item.
        this.activity.trackInfoTitle = this.val$a.title;
        if (metadata != null) {
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoGenre = metadata.genre;
        }
        else {
            // Cleared so that values from an earlier track are not shown.
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoGenre = "";
        }
        this.activity.trackInfoExtra = "";
        this.activity.trackInfoDescription = this.val$a.description;
        Audio34186.access$4300(this.activity);
        // Every field and the ready flag are set before showDialog(2) runs.
        this.activity.trackInfoReady = true;
        Audio34186.access$4700(this.activity);
        this.activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
