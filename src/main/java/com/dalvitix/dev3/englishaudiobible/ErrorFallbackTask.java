package com.dalvitix.dev3.englishaudiobible;

final class ErrorFallbackTask implements Runnable {
    final Audio113947 activity;
    final AudioItem item;

    ErrorFallbackTask(final Audio113947 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearPendingTrackInfo();
        // Here the view is reset before the fields are set. Artist, album, year and shoutcast are
        // always empty.
        activity.resetTrackInfoView();
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.refreshTrackInfoView();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
