/*
 * Runnable posted on the error path of an Audio113959 lookup; it closes dialog 3 before opening
 * dialog 2, and the analytics event carries the Error (AssetFileDescriptor) label.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Fallback that still shows track info when metadata cannot be read. It uses the item's own title
 * and description and leaves the other fields blank.
 */
final class Audio113959TrackInfoErrorTask implements Runnable {
    final Audio113959 owner;
    final AudioItem item;

    Audio113959TrackInfoErrorTask(Audio113959 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        // The flag is raised before showDialog(2), the same order the metadata callback uses.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
