package com.dalvitix.dev3.englishaudiobible;

final class MetadataTrackInfoCallback implements MetadataCallback {

    final Audio113946 owner;
    final AudioItem item;

    MetadataTrackInfoCallback(Audio113946 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.showAudioList();
        owner.trackInfoTitle = item.title;
        // Null metadata still shows the dialog, with blank artist, album and year.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, and every track info field is assigned before
        // showDialog(2).
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setDimensionsAndFont();
        owner.showingTrackInfo = true;
        owner.highlightPlayingItem();
        owner.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
