package com.dalvitix.dev3.englishaudiobible;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio113954 audio;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio113954 _audio, AudioItem _item) {
        audio = _audio;
        item = _item;
    }

    @Override
    public final void run() {
        // Same fields as the metadata path, but only the title and description are filled. The
        // analytics label marks this case.
        audio.removeDialog(3);
        Audio113954.clearTrackInfoViews(audio);
        Audio113954.prepareTrackInfoDialog(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio113954.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
