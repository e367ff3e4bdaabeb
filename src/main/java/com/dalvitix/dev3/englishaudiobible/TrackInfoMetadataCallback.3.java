package com.dalvitix.dev3.englishaudiobible;

final class TrackInfoMetadataCallback implements MetadataCallback {
    final Audio113936 activity;
    final AudioItem item;

    TrackInfoMetadataCallback(final Audio113936 activity, final AudioItem item){
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        // Every field is set before updateTrackInfoMessage. Null metadata blanks artist, album and
        // year rather than keeping an earlier track's values.
        activity.removeDialog(3);
        activity.cancelCheckLastInvalidHtmlUrl();
        activity.trackInfoTitle = item.title;
        if (trackMetadata != null) {
            activity.trackInfoArtist = trackMetadata.artist;
            activity.trackInfoAlbum = trackMetadata.album;
            activity.trackInfoYear = trackMetadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.updateTrackInfoMessage();
        activity.showingTrackInfo = true;
        activity.startAdTimerLongIfVisible();
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
