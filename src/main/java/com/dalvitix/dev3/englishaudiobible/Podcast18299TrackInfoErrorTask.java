/*
 * Failure branch of a track info lookup for one AudioItem on the Podcast18299 screen. It fills the
 * same shared fields that Podcast18299TrackInfoCallback fills for null metadata and opens dialog
 * 2, but it logs the event under its own Analytics label.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Podcast18299TrackInfoErrorTask implements Runnable {
    final Podcast18299 owner;
    final AudioItem item;

    Podcast18299TrackInfoErrorTask(Podcast18299 podcast, AudioItem item) {
        this.owner = podcast;
        this.item = item;
    }

    /**
     * Shows track info with only title and description, leaving every metadata field empty.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
