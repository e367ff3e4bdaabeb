package com.dalvitix.dev3.englishaudiobible;

final class Audio114168TrackInfoErrorTask implements Runnable {
    final AudioItem item;
    final Audio114168 this$0;

    Audio114168TrackInfoErrorTask(Audio114168 audio114168, AudioItem audioitem) {
        this$0 = audio114168;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description, clearing artist, album, year
        // and shoutcast. Logged as the AssetFileDescriptor error case.
        this$0.removeDialog(3);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
