/*
 * Runnable error path for a metadata lookup on Audio114202. It dismisses dialog 3, clears
 * metadataTask and pendingItem, resets trackInfoScrollY, and opens dialog 2 with only the item's
 * title and description.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Fallback used when metadata cannot be read. Only the title and description come from the item;
 * every other field is cleared.
 */
final class Audio114202TrackInfoErrorTask implements java.lang.Runnable {
    final Audio114202 outer;
    final com.dalvitix.dev3.englishaudiobible.AudioItem item;
    
    Audio114202TrackInfoErrorTask(Audio114202 outer, com.dalvitix.dev3.englishaudiobible.AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = ("");
        outer.trackInfoAlbum = ("");
        outer.trackInfoYear = ("");
        outer.trackInfoShoutcast = ("");
        outer.trackInfoDescription = item.description;
        // This leaves outer in exactly the state Audio114202TrackInfoCallback leaves with null
        // metadata; only the analytics label below differs.
        outer.pendingItem = null;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        // This analytics label tells the fallback apart from the metadata path in Audio114202TrackInfoCallback.
        com.dalvitix.dev3.englishaudiobible.Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        return;
    }
}
