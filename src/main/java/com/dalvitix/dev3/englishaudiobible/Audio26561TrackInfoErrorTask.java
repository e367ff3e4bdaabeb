/*
 * Opens the track info dialog for one AudioItem when no metadata could be read. It follows the
 * null-metadata path of the metadata callback: dialog 3 is closed, the pending lookup and item are
 * cleared, and every field except title and description is blanked before dialog 2 shows.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio26561TrackInfoErrorTask implements Runnable {
    final Audio26561 outer;
    final AudioItem item;

    Audio26561TrackInfoErrorTask(Audio26561 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.metadataTask = null;
        // Here trackInfoScrollY is reset before showingTrackInfo becomes true.
        this.outer.trackInfoScrollY = 0;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.pendingItem = null;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
