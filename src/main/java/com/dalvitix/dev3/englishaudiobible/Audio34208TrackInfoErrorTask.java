/*
 * Runnable that gives Audio34208 a track info dialog when no metadata can be read. It works only
 * from the AudioItem given at construction and logs the event under the Error
 * (AssetFileDescriptor) label.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34208TrackInfoErrorTask implements Runnable {
    Audio34208TrackInfoErrorTask(
            final Audio34208 outer,
            final AudioItem item
    ){
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description. The other fields are blanked
        // so values from an earlier track do not remain.
        outer.removeDialog(3);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Reset so the dialog opens without an earlier track's scroll position.
        outer.trackInfoScrollY = 0;
        // Set before showDialog(2), so the flag is true while the dialog is created.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio34208 outer;
    final AudioItem item;
}
