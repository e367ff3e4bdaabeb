/*
 * Callback that, when track metadata arrives, removes dialog 3 and shows dialog 2 filled with the
 * item's title and description plus the file's artist, album and year, then logs an analytics
 * event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34196$17 implements MetadataCallback {

    final Audio34196    activity;
    final AudioItem    item;

    Audio34196$17(Audio34196 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        activity.removeDialog(3);
        activity.prepareTrackInfo();
        // populate track info widget with data from the file
        activity.trackInfoTitle = item.title;
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        }
        else {
            // With no metadata, the file fields are set to empty strings rather than left holding
            // the previous track's values.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Every field is set before refreshTrackInfo and showDialog so both read the new values.
        activity.createTempAlbumPicFile();
        activity.showingTrackInfo = true;
        activity.refreshTrackInfo();
        activity.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
