package com.dalvitix.dev3.englishaudiobible;

/**
 * Fills the activity's track info fields from the retrieved metadata, removes dialog 3 and then
 * shows dialog 2.
 */
final class Audio113962$17 implements MetadataCallback {
    final Audio113962 activity;
    final AudioItem item;

    Audio113962$17(Audio113962 this$0, AudioItem ai) {
        this.activity = this$0;
        this.item = ai;
    }

    @Override
    public final void onMetadataRetrieved(TrackMetadata metadata) {
        this.activity.removeDialog(3);
        Audio113962.access$4500(this.activity);
        this.activity.trackTitle = this.item.title;
        if (metadata != null) {
            this.activity.trackArtist = metadata.artist;
            this.activity.trackAlbum = metadata.album;
            this.activity.trackYear = metadata.year;
        } else {
            String str = "";
            this.activity.trackArtist = str;
            this.activity.trackAlbum = str;
            this.activity.trackYear = str;
        }
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        Audio113962.access$4300(this.activity);
        this.activity.showingTrackInfo = true;
        Audio113962.access$4700(this.activity);
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
