/*
 * Completes a track metadata lookup for one AudioItem on Audio113957. It removes dialog 3, clears
 * pendingTask and pendingItem, and copies the item's title and description and the metadata's
 * artist, album and year into the activity's track fields. It then blanks trackShoutcast, sets
 * showingTrackInfo, opens dialog 2 and reports a MediaMetadata analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113957TrackInfoCallback implements MetadataCallback {
    final Audio113957 outer;
    final AudioItem item;

    Audio113957TrackInfoCallback(Audio113957 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is dismissed before dialog 2 is shown.
        this.outer.removeDialog(3);
        // The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
        this.outer.pendingTask = null;
        this.outer.pendingItem = null;
        this.outer.trackTitle = this.item.title;
        // With no metadata the fields are set to empty strings, so values from an earlier track
        // are not shown. Every field is set before dialog 2 opens.
        if (metadata != null) {
            this.outer.trackArtist = metadata.artist;
            this.outer.trackAlbum = metadata.album;
            this.outer.trackYear = metadata.year;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }

        // TrackMetadata has no shoutcast value, so trackShoutcast is blanked on every call.
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
