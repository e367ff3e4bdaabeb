/*
 * Ends a metadata lookup on Audio113936. It closes dialog 3, nulls trackInfoTask and
 * pendingTrackInfoItem, and fills the trackInfo fields from the item and the metadata. It then
 * opens dialog 2 and logs a MediaMetadata event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113936TrackInfoCallback implements MetadataCallback {
    final Audio113936 activity;
    final AudioItem item;

    Audio113936TrackInfoCallback(final Audio113936 activity, final AudioItem item){
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        // Null metadata blanks artist, album and year rather than keeping an earlier track's
        // values.
        activity.removeDialog(3);
        // Both owner fields are nulled before the dialog opens, so later code sees them empty.
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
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
        // Shoutcast text is always blank here, and showingTrackInfo is true before showDialog(2)
        // runs.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
