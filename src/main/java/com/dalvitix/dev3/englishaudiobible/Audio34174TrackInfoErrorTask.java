/*
 * Runnable that shows dialog 2 for one AudioItem when its metadata could not be read.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Fallback when metadata cannot be read: only the item's title and description are shown. Unlike
 * MetadataShowListener, the views are reset before the fields are filled.
 */
final class Audio34174TrackInfoErrorTask implements Runnable {
    final Audio34174 audio;
    final AudioItem item;
    
    Audio34174TrackInfoErrorTask(Audio34174 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        // Both pending references are cleared first, so the lookup is no longer treated as in
        // progress.
        audio.pendingInfoTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast are blanked so values from an earlier track do not
        // appear.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll offset goes back to 0 for the new content.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        // The label tells this path apart from the MediaMetadata path in analytics.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
