package com.dalvitix.dev3.englishaudiobible;

// Shows track info without metadata after the asset could not be read
final class Audio34188TrackInfoErrorTask implements Runnable {
    final Audio34188 this$0;
    final AudioItem val$a;

    Audio34188TrackInfoErrorTask(Audio34188 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTitle = val$a.title;
        // Every metadata field is blanked. Only the title and description come from the item.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        // Fields are set before showDialog, as in the metadata path.
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
