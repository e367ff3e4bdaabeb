/*
 * Runnable that replaces the progress dialog with the track info dialog when an item's details
 * could not be read. It clears the pending task and item, then fills the Audio34190 track info
 * fields from the item alone.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34190TrackInfoErrorTask implements Runnable {
    final Audio34190 audio;
    final AudioItem item;

    Audio34190TrackInfoErrorTask(Audio34190 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown, so the progress and info dialogs never
        // appear together.
        audio.removeDialog(3);
        audio.pendingTask = null;
        // The refresh runs right after clearing and before the fields are set. Only the item's
        // title and description end up filled.
        audio.trackInfoScrollY = 0;
        audio.trackInfoTitle = item.title;
        // Fields with no source are set to empty strings rather than null, so nothing from an
        // earlier track shows.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.pendingItem = null;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
