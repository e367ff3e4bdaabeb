package com.dalvitix.dev3.englishaudiobible;

final class TrackInfoMetadataCallback implements MetadataCallback {
    final Audio113954 audio;
    final AudioItem item;

    TrackInfoMetadataCallback(Audio113954 _audio, AudioItem _item) {
        audio = _audio;
        item = _item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown. Null metadata leaves artist, album and
        // year blank, and the shoutcast field is always cleared.
        audio.removeDialog(3);
        Audio113954.clearTrackInfoViews(audio);
        audio.trackInfoTitle = item.title;

        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio113954.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        Audio113954.prepareTrackInfoDialog(audio);
        audio.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
