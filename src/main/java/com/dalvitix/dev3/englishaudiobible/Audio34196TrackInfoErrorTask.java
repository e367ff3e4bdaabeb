/*
 * Builds the track-info display for an item whose metadata could not be read. It closes dialog 3,
 * drops the pending task and item, and resets the scroll offset. It blanks every field except
 * title and description, then opens dialog 2.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34196TrackInfoErrorTask implements Runnable {
    
    final Audio34196    activity;
    final AudioItem    item;

    Audio34196TrackInfoErrorTask(Audio34196 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * Fallback when no metadata can be read. Only the item's own title and description are shown.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        // Reset to 0 so a scroll offset kept from an earlier display is not carried into this one.
        this.activity.trackInfoScrollY = 0;
        // no metadata available, show only the item's own info
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.pendingTrackInfoItem = null;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        // The event label keeps this path separate from the metadata path in analytics.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
