/*
 * Runnable that is posted when reading a track's metadata fails. It closes progress dialog 3 on
 * the Audio34186 activity, shows info dialog 2 with the item's own title and description and empty
 * metadata fields, and logs an analytics event that names the failing source.
 */
package com.dalvitix.dev3.englishaudiobible;

// Error Retrieving Metadata
final class Audio34186TrackInfoErrorTask implements Runnable {
    final AudioItem item;
    final Audio34186 activity;

Audio34186TrackInfoErrorTask(Audio34186 audio, AudioItem audioItem) {
    this.activity = audio;
    this.item = audioItem; }

    @Override
    public final void run() {
        // This mirrors the metadata path with all metadata fields empty. Title and description
        // still come from the item, so dialog 2 is shown.
        this.activity.removeDialog(3);
        // Dropping the task reference marks the lookup as finished.
        this.activity.pendingTask = null;
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.pendingItem = null;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
