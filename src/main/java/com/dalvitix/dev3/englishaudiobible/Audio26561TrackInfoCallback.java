/*
 * Fills the Audio26561 track info fields from a TrackMetadata lookup for one AudioItem, then opens
 * dialog 2. Title and description always come from the item. Artist, album and year come from the
 * metadata when it is present, and trackInfoShoutcast is always blanked on this path.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio26561TrackInfoCallback implements MetadataCallback {
    final Audio26561 outer;
    final AudioItem item;

    Audio26561TrackInfoCallback(Audio26561 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Removes dialog 3 and clears the pending lookup before the track fields are filled and
        // dialog 2 is shown.
        this.outer.removeDialog(3);
        this.outer.metadataTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // Null metadata blanks artist, album and year, so values from a previous track are not
        // shown.
        if (metadata != null) {
            this.outer.trackInfoArtist = metadata.artist;
            this.outer.trackInfoAlbum = metadata.album;
            this.outer.trackInfoYear = metadata.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // pendingItem is cleared alongside metadataTask, so no lookup is left marked as in
        // progress once the dialog opens.
        this.outer.pendingItem = null;
        // showingTrackInfo is set before trackInfoScrollY is reset. The Runnable variant uses
        // the reverse order.
        this.outer.showingTrackInfo = true;
        this.outer.trackInfoScrollY = 0;
        // All fields are set before showDialog(2), so the dialog opens only after this track's
        // values are in place.
        this.outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
