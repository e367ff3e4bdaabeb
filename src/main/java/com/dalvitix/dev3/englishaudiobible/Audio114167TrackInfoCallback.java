package com.dalvitix.dev3.englishaudiobible;

final class TrackInfoMetadataCallback implements MetadataCallback {
    private final AudioItem item;
    private final Audio114167 audio;

    TrackInfoMetadataCallback(Audio114167 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Null metadata blanks artist, album and year so values from an earlier track never show. All
     * fields are set before updateTrackInfoViews() and showDialog(2).
     */
    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        audio.removeDialog(3);
        audio.dismissLoading();
        audio.trackInfoTitle = item.title;
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.resetTrackInfoState();
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
