/*
 * Takes the TrackMetadata found for one AudioItem on the Podcast18301 screen. It clears
 * currentTask and pendingItem and fills trackTitle through trackDescription before setting
 * showingTrackInfo and opening dialog 2. Title and description come from the item; only artist,
 * album and year come from the metadata.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Podcast18301TrackInfoCallback implements MetadataCallback {
    final Podcast18301 podcast;
    final AudioItem item;

    Podcast18301TrackInfoCallback(Podcast18301 podcastIn, AudioItem itemIn) {
        this.podcast = podcastIn;
        this.item = itemIn;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown. Null metadata leaves artist, album and
        // year blank rather than stale from an earlier track.
        this.podcast.removeDialog(3);
        // The lookup is over, so it is no longer pending.
        this.podcast.currentTask = null;
        this.podcast.pendingItem = null;

        this.podcast.trackTitle = this.item.title;
        if (metadata != null) {
            this.podcast.trackArtist = metadata.artist;
            this.podcast.trackAlbum = metadata.album;
            this.podcast.trackYear = metadata.year;
        } else {
            this.podcast.trackArtist = "";
            this.podcast.trackAlbum = "";
            this.podcast.trackYear = "";
        }
        // Cleared on every call, whether or not metadata arrived.
        this.podcast.trackShoutcast = "";
        this.podcast.trackDescription = this.item.description;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);

        // Logged as MediaMetadata even when metadata was null.
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
