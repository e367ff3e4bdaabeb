/*
 * Callback for a finished metadata lookup on an Audio113962; besides filling the fields it ends
 * the pending lookup and logs the MediaMetadata analytics label.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Fills the activity's track info fields from the retrieved metadata, removes dialog 3 and then
 * shows dialog 2.
 */
final class Audio113962TrackInfoCallback implements MetadataCallback {
    final Audio113962 activity;
    final AudioItem item;

    Audio113962TrackInfoCallback(Audio113962 owner, AudioItem ai) {
        this.activity = owner;
        this.item = ai;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.activity.removeDialog(3);
        // The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
        activity.pendingTask = null;
        activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // Null metadata blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (metadata != null) {
            this.activity.trackArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackYear = metadata.year;
        } else {
            String str = "";
            this.activity.trackArtist = str;
            this.activity.trackInfoAlbum = str;
            this.activity.trackYear = str;
        }
        // The Shoutcast field is blanked on every call, whatever the metadata holds.
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        // Raised before showDialog(2), so the flag is set when the dialog is requested.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
