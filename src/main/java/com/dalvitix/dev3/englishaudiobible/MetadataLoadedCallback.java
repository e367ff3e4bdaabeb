package com.dalvitix.dev3.englishaudiobible;

final class MetadataLoadedCallback implements MetadataCallback {
    final Audio113956 owner;
    final AudioItem item;
    MetadataLoadedCallback(Audio113956 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Replaces dialog 3 with dialog 2. A null metadata blanks artist, album and year so no
        // values from an earlier track remain. The retriever is released only after the fields are
        // copied.
        owner.removeDialog(3);
        owner.finishLoadingTrackInfo();
        owner.trackInfoTitle = item.title;
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfo();
        owner.showingTrackInfo = true;
        owner.releaseMetadataRetriever();
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
