/*
 * Runnable that opens the track info dialog (dialog 2) for one item of Audio34206 from the item
 * alone. It removes dialog 3, writes the item's title and description and blank artist, album,
 * year and shoutcast fields into the activity, and sets the flag before showDialog(2).
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Shows basic track info in a dialog when the track metadata could not be retrieved
 */
final class Audio34206TrackInfoErrorTask implements Runnable {
    final Audio34206 activity;

    Audio34206TrackInfoErrorTask(Audio34206 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as the metadata callback, but artist, album and year are always empty.
        activity.removeDialog(3);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Reset to 0 so no scroll position from an earlier track info dialog carries over.
        activity.trackInfoScrollY = 0;
        // Set before showDialog(2), so the flag is already true while the dialog is being created
        // and prepared.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        // The analytics label marks this as the fallback path.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final AudioItem item;
}
