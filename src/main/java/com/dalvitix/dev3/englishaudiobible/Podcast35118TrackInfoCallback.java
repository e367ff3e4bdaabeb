/*
 * Takes a lookup's TrackMetadata for one AudioItem and writes it into the Podcast35118 screen
 * through the outer reference. It clears infoTask and pendingItem, takes title and description
 * from the item and artist, album and year from the metadata, then sets showingTrackInfo and opens
 * dialog 2.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Callback procedure for getting track metadata.
 */
final class Podcast35118TrackInfoCallback
        implements MetadataCallback {
    final Podcast35118 outer;
    final AudioItem item;

    Podcast35118TrackInfoCallback(Podcast35118 podcast, AudioItem audioitem) {
        super();
        outer = podcast;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        // The lookup is over, so it is no longer pending.
        outer.infoTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        // With null metadata, dialog 2 still opens, and artist, album and year are blanked so no
        // values carry over from an earlier track.
        if (trackmetadata != null) {
            outer.trackInfoArtist = trackmetadata.artist;
            outer.trackInfoAlbum = trackmetadata.album;
            outer.trackInfoYear = trackmetadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Blanked on every call; this path never fills it.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        // Labelled MediaMetadata even for a null result.
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
