package com.dalvitix.dev3.englishaudiobible;

/**
 * Fills the outer track-info fields from the metadata and the item, then shows dialog 2.
 */
final class Audio26579$17
implements MetadataCallback {

    Audio26579$17(Audio26579 audio26579, AudioItem audioitem) {
        outer = audio26579;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        outer.removeDialog(3);
        Audio26579.access$4500(outer);
        outer.trackInfoItemTitle = item.title;
        // Null metadata blanks title, artist and album; item title and description still show.
        if (trackmetadata != null) {
            outer.trackInfoTitle = trackmetadata.title;
            outer.trackInfoArtist = trackmetadata.artist;
            outer.trackInfoAlbum = trackmetadata.album;
        } else {
            outer.trackInfoTitle = "";
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
        }
        // Year is always blank on this path.
        outer.trackInfoYear = "";
        outer.trackInfoDescription = item.description;
        Audio26579.access$4300(outer);
        outer.showingTrackInfo = true;
        Audio26579.access$4700(outer);
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

	final Audio26579 outer;
	final AudioItem item;

}
