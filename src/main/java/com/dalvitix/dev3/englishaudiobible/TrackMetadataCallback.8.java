package com.dalvitix.dev3.englishaudiobible;

/**
 * Fills the track info fields from metadata, using empty strings when metadata is null. It then
 * swaps dialog 3 for dialog 2.
 */
final class TrackMetadataCallback implements MetadataCallback {
    final Audio26571 outer;
    final AudioItem item;
    TrackMetadataCallback(Audio26571 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        outer.removeDialog(3);
        outer.dismissTrackInfoLoading();

        outer.trackInfoTitle = item.title;

        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;

        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.updateTrackInfoFields();
        // Set before updateTrackInfoVisibility so the visibility update sees the info as showing.
        outer.showingTrackInfo = true;
        outer.updateTrackInfoVisibility();
        outer.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
