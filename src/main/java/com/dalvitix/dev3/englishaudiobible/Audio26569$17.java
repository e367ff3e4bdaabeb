package com.dalvitix.dev3.englishaudiobible;

final class Audio26569$17 implements MetadataCallback {
    final Audio26569 activity;
    final AudioItem item;

    Audio26569$17(Audio26569 audio26569, AudioItem audioItem) {
        this.activity = audio26569;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        // The progress dialog and pending lookup are cleared before the fields are filled and
        // dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoLookup();
        this.activity.trackInfoTitle = this.item.title;
        if (trackMetadata != null) {
            this.activity.trackInfoArtist = trackMetadata.artist;
            this.activity.trackInfoAlbum = trackMetadata.album;
            this.activity.trackInfoYear = trackMetadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        // The fields are set before updateTrackInfoViews, and the flag is set before the dialog
        // opens.
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
