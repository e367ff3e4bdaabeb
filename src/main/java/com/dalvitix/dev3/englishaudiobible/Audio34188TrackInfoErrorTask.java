/*
 * Runs as a posted task when an item's asset could not be read. It removes dialog 3 and opens
 * dialog 2 with only the item's title and description, then logs an Analytics event that names the
 * AssetFileDescriptor error.
 */
package com.dalvitix.dev3.englishaudiobible;

// Shows track info without metadata after the asset could not be read
final class Audio34188TrackInfoErrorTask implements Runnable {
    final Audio34188 owner;
    final AudioItem item;

    Audio34188TrackInfoErrorTask(Audio34188 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        // Every metadata field is blanked. Only the title and description come from the item.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The offset restarts at 0, so a long description opens at its top rather than where the
        // last item was left.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Fields are set before showDialog, as in the metadata path.
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
