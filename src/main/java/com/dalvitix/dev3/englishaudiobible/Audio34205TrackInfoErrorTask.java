/*
 * Runnable that ends a lookup without metadata for one item. It removes dialog 3, fills the
 * trackInfo fields from the item's title and description with the rest empty, and shows dialog 2.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34205TrackInfoErrorTask implements Runnable {
    final Audio34205 owner;
    final AudioItem  item;

    Audio34205TrackInfoErrorTask(Audio34205 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    /**
     * Path used when no metadata is available. Only title and description are filled, the other
     * fields are blanked, and the event is logged under its own label.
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
        // Scroll is reset to 0, as on the metadata path, so each display begins at the same
        // position.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
