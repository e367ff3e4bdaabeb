/*
 * Turns file metadata from an Audio34200 lookup into the info dialog. onMetadata discards progress
 * dialog 3 and clears the running task and pending item. It copies the item's title and
 * description, plus any artist, album and year from the metadata, into the activity's track
 * fields, then opens dialog 2 at scroll 0.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34200TrackInfoCallback implements MetadataCallback {

    final Audio34200 activity;
    final AudioItem item;

    Audio34200TrackInfoCallback(Audio34200 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. Null metadata blanks artist, album and year,
     * while title and description always come from the item.
     */
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        activity.removeDialog(3);
        // With both references cleared, the activity no longer treats a lookup as running.
        activity.trackInfoTask = null; activity.gettingTrackItem = null;
        activity.trackTitle = item.title;
        if (metadata != null) {
            activity.trackArtist = metadata.artist;
            activity.trackAlbum = metadata.album;
            activity.trackYear = metadata.year;
        }
        else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
