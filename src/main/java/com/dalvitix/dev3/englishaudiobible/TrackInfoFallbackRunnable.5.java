package com.dalvitix.dev3.englishaudiobible;

/**
 * Same display as the metadata path with null metadata, except clearTrackInfoState runs before the
 * fields are filled and the analytics label differs.
 */
final class TrackInfoFallbackRunnable implements Runnable {
    final Audio26575 owner;
    final AudioItem item;
    TrackInfoFallbackRunnable(Audio26575 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.dismissTrackInfoLoading();
        owner.clearTrackInfoState();

        owner.trackInfoTitle       = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast   = "";
        owner.trackInfoDescription = item.description;

        // Refresh the views and show the dialog
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);

        Analytics.logEvent("Audio", "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
