/*
 * Callback that fills the owning Audio113958's track info fields once metadata for one AudioItem
 * arrives, then shows the info dialog. Title and description always come from the item. Artist,
 * album and year come from the metadata, or are set to empty strings when it is null.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113958$17 implements MetadataCallback {
    final Audio113958 this$0;
    final AudioItem val$item;

    Audio113958$17(Audio113958 paramAudio113958, AudioItem paramAudioItem) {
        this.this$0 = paramAudio113958;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata paramTrackMetadata) {
        this.this$0.removeDialog(3);
        this.this$0.setTrackInfoEnableFlags();
        this.this$0.trackTitle = this.val$item.title;
        if (paramTrackMetadata != null) {
            this.this$0.trackArtist = paramTrackMetadata.artist;
            this.this$0.trackAlbum = paramTrackMetadata.album;
            this.this$0.trackYear = paramTrackMetadata.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        // Cleared on every call, whether or not metadata was found.
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.removeTrackInfoDialog();
        this.this$0.showingTrackInfo = true;
        // The delayed dismissal is scheduled before showDialog(2) is called.
        this.this$0.dismissTrackInfoAfterDelay();
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
