/*
 * Failure branch of a track info lookup for one AudioItem on the Podcast18301 screen. It writes
 * the screen's track fields from the item alone, opens dialog 2 and logs the error label instead
 * of MediaMetadata.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Podcast18301TrackInfoErrorTask implements Runnable {
    final Podcast18301 podcast;
    final AudioItem item;

    Podcast18301TrackInfoErrorTask(Podcast18301 podcastIn, AudioItem itemIn) {
        this.podcast = podcastIn;
        this.item = itemIn;
    }

    @Override
    public final void run() {
        // Same result as metadata being null.
        this.podcast.removeDialog(3);
        this.podcast.trackTitle = this.item.title;
        this.podcast.trackArtist = "";
        this.podcast.trackAlbum = "";
        this.podcast.trackYear = "";
        this.podcast.trackShoutcast = "";
        this.podcast.trackDescription = this.item.description;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);

        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
