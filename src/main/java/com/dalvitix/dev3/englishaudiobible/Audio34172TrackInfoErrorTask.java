/*
 * Fallback for an Audio34172 screen when a track's info cannot be read. It ends the fetch and
 * opens info dialog 2 with the item's title and description.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34172TrackInfoErrorTask implements Runnable {
    final Audio34172 owner;
    final AudioItem item;

    Audio34172TrackInfoErrorTask(Audio34172 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

	@Override
	public final void run() {
        // Clearing the progress dialog, task and item first marks the fetch as over before the
        // info dialog appears.
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.pendingItem = null;
        // Same field setup as the metadata callback, but with every metadata field blank. Only the
        // analytics label differs.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
