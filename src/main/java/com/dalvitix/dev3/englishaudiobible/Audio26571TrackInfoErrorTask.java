/*
 * Runnable that stands in for the metadata callback when metadata can't be read for an item of
 * Audio26571. It replaces progress dialog 3 with dialog 2, filled from the item captured at
 * construction, so the user sees the title and description instead of waiting on the progress
 * dialog.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Shows dialog 2 with only the item's title and description, clearing the metadata fields. It is
 * logged as an AssetFileDescriptor error.
 */
final class Audio26571TrackInfoErrorTask implements Runnable {

    final Audio26571 outer;
    final AudioItem item;

    Audio26571TrackInfoErrorTask(Audio26571 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.showingTrackInfo = true;
        outer.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
