package com.dalvitix.dev3.englishaudiobible;

/**
 * Fills the track info dialog from media metadata.
 */
final class TrackInfoMetadataCallback implements MetadataCallback {
    final Audio113938 audio;
    final AudioItem item;
    TrackInfoMetadataCallback(Audio113938 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override public final void onMetadata(TrackMetadata metadata) {
        // 3: track info progress dialog
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackTitleText = item.title;
        // Without metadata, artist, album and year are set empty, so values from the previous
        // track never show.
        if (metadata != null) {
            audio.trackArtist = metadata.artist;
            audio.trackAlbum = metadata.album;
            audio.trackYear = metadata.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.hideTrackInfoProgress();
        // 2: track info dialog
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
