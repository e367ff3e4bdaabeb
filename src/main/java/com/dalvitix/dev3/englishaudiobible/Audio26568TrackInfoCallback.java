/*
 * Finishes a metadata read on Audio26568. It closes dialog 3 and clears trackInfoLoader and
 * pendingTrackItem. Then it writes the item's title and description and the metadata's artist,
 * album and year into the activity's track fields, sets showingTrackInfo, opens dialog 2 and logs
 * a MediaMetadata event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio26568TrackInfoCallback implements MetadataCallback {

    final Audio26568 owner;
    final AudioItem item;

    Audio26568TrackInfoCallback(Audio26568 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        // Closes dialog 3 before showing dialog 2.
        owner.removeDialog(3);
        // The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
        owner.trackInfoLoader = null;
        owner.pendingTrackItem = null;
        // Title and description always come from the item. Only artist, album and year come from
        // the metadata.
        owner.trackTitle = item.title;
        if (trackmetadata != null) {
            owner.trackArtist = trackmetadata.artist;
            owner.trackAlbum = trackmetadata.album;
            owner.trackYear = trackmetadata.year;
        } else {
            // Null metadata clears these fields so no values from a previous track are shown.
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // Shoutcast text never comes from this path, so it is always cleared.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // All track fields are set before showDialog(2) runs.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        // Logged after the dialog is requested, with a label marking the metadata path.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
