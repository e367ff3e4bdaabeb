package com.dalvitix.dev3.englishaudiobible;

final class TrackInfoFallbackTask implements Runnable {
    final Podcast18301 podcast;
    final AudioItem item;

    TrackInfoFallbackTask(Podcast18301 podcastIn, AudioItem itemIn) {
        this.podcast = podcastIn;
        this.item = itemIn;
    }

    @Override
    public final void run() {
        // Same result as metadata being null, except the view is refreshed before the fields are
        // filled.
        this.podcast.removeDialog(3);
        this.podcast.clearTrackInfo();
        this.podcast.refreshTrackInfoView();
        this.podcast.trackTitle = this.item.title;
        this.podcast.trackArtist = "";
        this.podcast.trackAlbum = "";
        this.podcast.trackYear = "";
        this.podcast.trackShoutcast = "";
        this.podcast.trackDescription = this.item.description;
        this.podcast.updateTrackInfoView();
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);

        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
