/*
 * Runnable for an Audio26579 activity that ends a lookup whose metadata could not be read. It
 * closes progress dialog 3, clears the task and pending item, fills the info fields from the item,
 * and opens info dialog 2 scrolled to the top.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio26579TrackInfoErrorTask
implements Runnable {

    Audio26579TrackInfoErrorTask(Audio26579 audio, AudioItem audioitem) {
        this.outer = audio;
        this.item = audioitem;
    }

    /**
     * Analytics labels this the error path; only the item's title and description are shown.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        // Artist, album, year and the stream status are all blanked because no metadata is available here.
        outer.trackInfoShoutcast = "";
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

	final Audio26579 outer;
	final AudioItem item;

}
