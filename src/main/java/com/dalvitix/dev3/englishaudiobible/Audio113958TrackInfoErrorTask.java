/*
 * Runnable for the case where a track's metadata cannot be read: it closes the owner's dialog 3,
 * fills the owner's track fields from the item alone and opens dialog 2, reporting the Error
 * (AssetFileDescriptor) label to analytics.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113958TrackInfoErrorTask implements Runnable {
    final Audio113958 owner;
    final AudioItem item;

    Audio113958TrackInfoErrorTask(Audio113958 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Fallback with only the item's title and description; the other fields are cleared so a
        // previous track's values do not show.
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        // Raised before showDialog(2) is called.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
