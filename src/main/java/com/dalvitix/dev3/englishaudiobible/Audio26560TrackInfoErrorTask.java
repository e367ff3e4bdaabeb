/*
 * Runnable for Audio26560 that opens the track-info dialog from only the item's title and
 * description when metadata cannot be read. It closes dialog 3 first. Unlike the metadata
 * callback, it leaves trackInfoTask and pendingItem untouched.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio26560TrackInfoErrorTask implements Runnable {
    final Audio26560 outer;
    final AudioItem item;

    Audio26560TrackInfoErrorTask(Audio26560 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    /**
     * This is the fallback when no metadata can be read: the same track info dialog, with artist,
     * album and year empty. Its analytics label tells this path apart.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        // Shoutcast is cleared too, so no figures from an earlier stream remain in the dialog.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
