package com.dalvitix.dev3.englishaudiobible;

final class Audio34211TrackInfoErrorTask implements Runnable {

    final Audio34211 this$0;
    final AudioItem val$item;

    Audio34211TrackInfoErrorTask(Audio34211 this$0, AudioItem audioitem) {
        this.this$0 = this$0;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        // Used when reading the track failed. Only the item's title and description are shown.
        this$0.removeDialog(3);
        this$0.trackInfoTitle = val$item.title;
        // These fields are blanked so details from an earlier track do not appear.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
