/*
 * Fallback Runnable for an Audio113940 screen when metadata cannot be read. It closes dialog 3 and
 * opens dialog 2 showing only the item's title and description.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113940TrackInfoErrorTask implements Runnable {
    final Audio113940 owner;
    final AudioItem item;

    Audio113940TrackInfoErrorTask(Audio113940 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // With no metadata, only title and description are shown; the analytics label marks this
        // path apart from the MediaMetadata one.
        this.owner.removeDialog(3);
        // Unlike the metadata callback, this task leaves infoTask and pendingItem untouched.
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Raised before showDialog, as in the metadata callback, so the screen treats the info as
        // showing.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
