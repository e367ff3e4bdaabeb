package com.dalvitix.dev3.englishaudiobible;

final class Audio34185TrackInfoErrorTask
    implements Runnable
{

    final Audio34185 this$0;
    final AudioItem val$item;

    Audio34185TrackInfoErrorTask(Audio34185 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        // This label keeps the fallback path apart from the metadata path in analytics.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
