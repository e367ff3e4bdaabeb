package com.dalvitix.dev3.englishaudiobible;

final class MetadataLoadedCallback implements MetadataCallback {
    final Audio114206 outer;
    final AudioItem track;

    MetadataLoadedCallback(Audio114206 outer, AudioItem track) {
        this.outer = outer;
        this.track = track;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // Cancel the fallback so it cannot show the info dialog a second time.
        outer.removeDialog(3);
        outer.cancelShowTrackInfoFallback();
        outer.trackInfoTitle = track.title;

        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else{
            // Blank the fields so values from a previously shown track do not remain.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";

        outer.trackInfoDescription = track.description;

        outer.populateTrackInfoDialog();
        outer.showingTrackInfo = true;
        // Prepare runs after populate and before showDialog(2).
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);

        // Log the event
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
