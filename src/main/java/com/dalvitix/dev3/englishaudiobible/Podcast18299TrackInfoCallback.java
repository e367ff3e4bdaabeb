/*
 * Handles a metadata lookup's result for one AudioItem on the Podcast18299 screen. It closes
 * dialog 3, clears runningTask and pendingTrack, and copies the item's title and description and
 * any artist, album and year into the screen's track info fields before opening dialog 2. Unlike
 * the 18298 variant, it does not refresh the track list.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Podcast18299TrackInfoCallback implements MetadataCallback {
    final Podcast18299 owner;
    final AudioItem item;

    Podcast18299TrackInfoCallback(Podcast18299 podcast, AudioItem item) {
        this.owner = podcast;
        this.item = item;
    }

    /**
     * Missing metadata leaves artist, album and year empty, so nothing carries over from an
     * earlier item.
     */
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.owner.removeDialog(3);
        // The lookup is over, so it is no longer pending.
        this.owner.runningTask = null;
        this.owner.pendingTrack = null;
        // The title comes from the AudioItem even when metadata is present.
        this.owner.trackInfoTitle = this.item.title;
        if(metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        // The Shoutcast field is cleared for every item shown here.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        // The event label records that the info came from metadata.
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
