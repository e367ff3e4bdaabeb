package com.dalvitix.dev3.englishaudiobible;

final class TrackInfoMetadataCallback implements MetadataCallback {
    final Audio26575 owner;
    final AudioItem item;
    TrackInfoMetadataCallback(Audio26575 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.dismissTrackInfoLoading();

        // Title and description always come from the item; only artist, album and year come from
        // the metadata. On null they are blanked so values from an earlier track do not remain.
        owner.trackInfoTitle       = item.title;
        if (metadata != null) {
            owner.trackInfoArtist      = metadata.artist;
            owner.trackInfoAlbum       = metadata.album;
            owner.trackInfoYear        = metadata.year;
        }
        else {
            owner.trackInfoArtist      = "";
            owner.trackInfoAlbum       = "";
            owner.trackInfoYear        = "";
        }
        owner.trackInfoShoutcast   = "";
        owner.trackInfoDescription = item.description;

        // Refresh the views and show the dialog
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.clearTrackInfoState();
        owner.showDialog(2);

        Analytics.logEvent("Audio", "Show Track Info",
                "MediaMetadata");
    }
}
