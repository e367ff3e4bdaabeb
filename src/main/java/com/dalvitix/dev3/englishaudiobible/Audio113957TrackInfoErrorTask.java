/*
 * Runnable that shows dialog 2 for one AudioItem on Audio113957 when its metadata cannot be read.
 * It writes the same track fields as the metadata callback but leaves pendingTask and pendingItem
 * as they are.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113957TrackInfoErrorTask implements Runnable {
    final Audio113957 outer;
    final AudioItem item;

    Audio113957TrackInfoErrorTask(Audio113957 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback when no metadata can be read. Every field but title and description is blanked
        // so nothing from an earlier track is shown.
        this.outer.removeDialog(3);
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
        // This label differs from the metadata path's label, so analytics can count this fallback
        // separately.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
