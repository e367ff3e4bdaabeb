/*
 * Runnable that opens dialog 2 for the captured trackItem when no metadata is available. It writes
 * the same trackInfo fields as Audio26566TrackInfoCallback, with only title and description
 * filled.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Shows the track info dialog without metadata.
 */
final class Audio26566TrackInfoErrorTask implements Runnable {
    final Audio26566 owner;
    final AudioItem trackItem;

    Audio26566TrackInfoErrorTask(Audio26566 prs, AudioItem item) {
        owner = prs;
        trackItem = item;
    }

    /**
     * Removes the wait dialog and shows the track info dialog with only the
     * track's title and description.
     */
    @Override
    public final void run() {
        // Unlike the metadata path, trackInfoTask and pendingTrackItem are left as they are here.
        owner.removeDialog(3);
        owner.trackInfoTitle = trackItem.title;
        // Blank strings match Audio26566TrackInfoCallback's null-metadata case. The analytics label records
        // this as an AssetFileDescriptor error.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = trackItem.description;
        owner.showingTrackInfo = true;
        // All fields are written first, so dialog 2 shows blanks instead of a previous track's
        // artist, album or year.
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
