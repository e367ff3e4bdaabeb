package com.dalvitix.dev3.englishaudiobible;

final class Audio34211TrackInfoCallback implements MetadataCallback {

    final Audio34211 this$0;

    Audio34211TrackInfoCallback(Audio34211 this$0, AudioItem audioitem) {
        this.this$0 = this$0;
        val$item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null; this$0.gettingTrackInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        if (metadata != null) {
            this$0.trackInfoArtist = metadata.artist;
            this$0.trackInfoAlbum = metadata.album;
            this$0.trackInfoYear = metadata.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        // showingTrackInfo is set before dialog 2 is opened.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final AudioItem val$item;
}
