package com.dalvitix.dev3.englishaudiobible;

final class Audio26560$17 implements MetadataCallback {
    final Audio26560 outer;
    final AudioItem item;

    Audio26560$17(Audio26560 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    /**
     * Dialog 3 is closed and the task listener removed before anything else. When metadata is
     * null, artist, album and year become empty strings, not null. The retriever is released
     * before dialog 2 is shown.
     */
    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        outer.removeDialog(3);
        outer.removeTaskListener();
        outer.trackInfoTitle = item.title;
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.buildTrackInfo();
        outer.showingTrackInfo = true;
        outer.destroyMetadataRetriever();
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
