/*
 * Runnable for the failure branch of a track info lookup on the Podcast35118 screen, holding the
 * screen and one AudioItem. When run, it closes dialog 3, writes the track info fields from the
 * item alone, sets showingTrackInfo, opens dialog 2 and logs an event with the error label.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Error handling procedure for the callback to get track info.
 */
final class Podcast35118TrackInfoErrorTask
        implements Runnable {
    final Podcast35118 outer;
    final AudioItem item;

    Podcast35118TrackInfoErrorTask(Podcast35118 podcast, AudioItem audioitem) {
        super();
        outer = podcast;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // This fills the same fields as the null-metadata case in Podcast35118TrackInfoCallback,
        // so dialog 2 shows only the item's title and description.
        outer.trackInfoTitle = item.title;

        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
