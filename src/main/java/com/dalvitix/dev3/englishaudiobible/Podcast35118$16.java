package com.dalvitix.dev3.englishaudiobible;

/**
 * Callback procedure for getting track metadata.
 */
final class Podcast35118$16
        implements MetadataCallback {
    final Podcast35118 outer;
    final AudioItem item;

    Podcast35118$16(Podcast35118 podcast35118, AudioItem audioitem) {
        super();
        outer = podcast35118;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        Podcast35118.access$3800(outer);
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
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Podcast35118.access$3600(outer);
        outer.showingTrackInfo = true;
        Podcast35118.access$4000(outer);
        outer.showDialog(2);
        Analytics.logEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
