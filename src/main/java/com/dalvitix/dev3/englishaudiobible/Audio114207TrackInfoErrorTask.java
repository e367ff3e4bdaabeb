/*
 * A Runnable that shows the Audio114207 track info dialog with only the item's title and
 * description after a failed lookup. It removes dialog 3, clears metadataTask and pendingItem, and
 * blanks the metadata fields so values from earlier tracks do not show. It also zeroes the scroll
 * offset so the dialog opens at the top.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114207TrackInfoErrorTask implements Runnable {
    final  Audio114207 owner;
    final  AudioItem item;

    Audio114207TrackInfoErrorTask(Audio114207 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.metadataTask = null;
        this.owner.trackInfoScrollY = 0;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.pendingItem = null;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        // This event label tells the fallback path apart from the metadata path.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
