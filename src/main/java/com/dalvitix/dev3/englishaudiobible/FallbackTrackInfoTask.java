package com.dalvitix.dev3.englishaudiobible;

/**
 * Shows the track info dialog without metadata.
 */
final class FallbackTrackInfoTask implements Runnable {
    final Audio26566 owner;
    final AudioItem trackItem;

    FallbackTrackInfoTask(Audio26566 prs, AudioItem item) {
        owner = prs;
        trackItem = item;
    }

    /**
     * Removes the wait dialog and shows the track info dialog with only the
     * track's title and description.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        // Unlike MetadataListener, prepareTrackInfoDialog runs here before the fields are set.
        owner.clearTrackInfoState();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = trackItem.title;
        // Blank strings match MetadataListener's null-metadata case. The analytics label records
        // this as an AssetFileDescriptor error.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = trackItem.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
