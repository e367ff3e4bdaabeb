/*
 * Completes a metadata read on Audio26566. It closes dialog 3 and clears trackInfoTask and
 * pendingTrackItem so the lookup no longer counts as pending. Then it writes title, artist, album,
 * year, shoutcast and description into the activity, sets showingTrackInfo, opens dialog 2 and
 * logs a MediaMetadata event.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Handles the event of media metadata being returned for a track.
 */
final class Audio26566TrackInfoCallback implements MetadataCallback {
    final Audio26566 owner;
    final AudioItem trackItem;

    Audio26566TrackInfoCallback(Audio26566 prs, AudioItem item) {
        owner = prs;
        trackItem = item;
    }

    /**
     * Removes the wait dialog and shows the track info dialog with the
     * returned metadata, or with empty fields when there is none.
     *
     * @param m Accompanies the MetadataCallback callback.
     */
    @Override
    public final void onMetadata(TrackMetadata m) {
        // Every outcome of the track info request removes dialog 3 first.
        owner.removeDialog(3);
        // The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        // Title and description come from the item on every path; only artist, album and year
        // depend on the metadata.
        owner.trackInfoTitle = trackItem.title;

        // Null metadata yields empty strings, not nulls, for artist, album and year. Shoutcast is
        // always empty on this path.
        if (m != null) {
            owner.trackInfoArtist = m.artist;
            owner.trackInfoAlbum = m.album;
            owner.trackInfoYear = m.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = trackItem.description;
        // Every field is written before showDialog(2), so the dialog reads this item's values
        // rather than an earlier one's.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
