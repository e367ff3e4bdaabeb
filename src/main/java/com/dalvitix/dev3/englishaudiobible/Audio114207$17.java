/*
 * Callback that, when metadata for an audio item arrives, closes dialog 3, fills the outer
 * Audio114207 instance's track-info fields from the item and the metadata, marks track info as
 * showing, opens dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114207$17 implements MetadataCallback {
    final  Audio114207 this$0;
    final  AudioItem val$item;

    Audio114207$17(Audio114207 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.this$0.removeDialog(3);
        Audio114207.access$4500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // With null metadata, artist, album and year become empty strings, while title and
        // description still come from the item.
        this.this$0.trackInfoArtist = metadata != null ? metadata.artist : "";
        this.this$0.trackInfoAlbum = metadata != null ? metadata.album : "";
        this.this$0.trackInfoYear = metadata != null ? metadata.year : "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio114207.access$4300(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio114207.access$4700(this.this$0);
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
