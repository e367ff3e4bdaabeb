/*
 * Completes a track info lookup for one item once its metadata is in. The activity's infoTask and
 * pendingItem are cleared, the trackInfo fields are filled from the item and metadata, and dialog
 * 2 is shown, followed by an analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Callback that shows track info once the track metadata has been retrieved
 */
final class Audio34206TrackInfoCallback implements MetadataCallback {
    /**
     * The activity whose dialogs and trackInfo fields this callback updates.
     */
    final Audio34206 activity;

    /**
     * @param activity The main activity
     */
    Audio34206TrackInfoCallback(Audio34206 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Show track info in a dialog when a TrackMetadata result has been loaded
     */
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown with the fields set below.
        activity.removeDialog(3);
        // Clearing both marks the lookup as finished.
        activity.infoTask = null; activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        }
        else {
            // Empty strings replace missing metadata, so no values from an earlier track remain.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast info is always cleared on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Scroll restarts at 0 for each new display.
        activity.trackInfoScrollY = 0;
        // The flag is set just before showDialog(2), after every field the dialog shows is in
        // place.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        // The analytics label records that the info came from media metadata.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    /**
     * The item whose title and description are shown.
     */
    final AudioItem item;
}
