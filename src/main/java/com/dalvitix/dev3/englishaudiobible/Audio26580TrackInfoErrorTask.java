/*
 * Runnable bound to an Audio26580 activity and one AudioItem, run when that item's metadata cannot
 * be read. It closes progress dialog 3, clears the pending task and item, resets the info scroll
 * to the top and opens info dialog 2.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio26580TrackInfoErrorTask implements Runnable
{
    final Audio26580 owner;
    final AudioItem item;

    Audio26580TrackInfoErrorTask(Audio26580 audio, AudioItem item)
    {
        this.owner = audio;
        this.item = item;
    }

    /**
     * Fallback when metadata cannot be read: only the title and description come from the item,
     * and every other field is blanked.
     */
    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        // The label marks this as the failure path in analytics.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
