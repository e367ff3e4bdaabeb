/*
 * Finishes a track info lookup when metadata arrives for one item. It removes dialog 3, clears the
 * owner's trackInfoLoader and pendingTrackInfoItem, copies title, description and any metadata
 * into the trackInfo fields, and shows dialog 2 with an analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34205TrackInfoCallback implements MetadataCallback {
    final Audio34205 owner;
    final AudioItem  item;

    Audio34205TrackInfoCallback(Audio34205 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    /**
     * A null metadata value blanks artist, album and year so no values carry over from an earlier
     * track. Shoutcast is always cleared. showingTrackInfo is set before dialog 2 is shown.
     */
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.owner.removeDialog(3);
        // Both are cleared first, so the owner no longer sees this lookup as pending once its
        // result is shown.
        this.owner.trackInfoLoader = null; this.owner.pendingTrackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;

        // Scroll restarts at 0 for each new display.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
