package com.dalvitix.dev3.englishaudiobible;

final class TrackInfoErrorTask implements Runnable {
    final Audio34190 audio;
    final AudioItem item;

    TrackInfoErrorTask(Audio34190 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // The refresh runs right after clearing and before the fields are set. Only the item's
        // title and description end up filled.
        audio.refreshTrackInfoViews();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.bindTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
