/*
 * Takes the TrackMetadata for one AudioItem, copies it into the Audio34186 activity's track-info
 * fields, and then replaces progress dialog 3 with info dialog 2. Null metadata still produces a
 * dialog, holding only the item's title and description.
 */
package com.dalvitix.dev3.englishaudiobible;

// Fills the track info from the retrieved metadata
final class Audio34186TrackInfoCallback implements MetadataCallback {
    final AudioItem item;
    final Audio34186 activity;

Audio34186TrackInfoCallback(Audio34186 audio, AudioItem audioItem) {
    this.activity = audio;
    this.item = audioItem; }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // removeDialog discards dialog 3 instead of just hiding it, so the next showDialog(3)
        // builds a new progress dialog.
        this.activity.removeDialog(3);
        // The lookup has ended, so the activity stops holding a task for it.
        this.activity.pendingTask = null;
        // Title and description always come from the audio item.
        this.activity.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoYear = metadata.year;
        }
        else {
            // Cleared so that values from an earlier track are not shown.
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoYear = "";
        }
        // Blank in both branches, so a metadata result never fills the stream section.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.pendingItem = null;
        // Every field and the ready flag are set before showDialog(2) runs.
        this.activity.showingTrackInfo = true;
        // A new result always opens at the top of the info text.
        this.activity.trackInfoScrollY = 0;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
