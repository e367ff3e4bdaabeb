/*
 * Metadata callback for one AudioItem on an Audio26579 activity. It closes progress dialog 3,
 * drops trackInfoTask, fills the info fields, resets the scroll to the top and logs a
 * MediaMetadata analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Fills the outer track-info fields from the metadata and the item, then shows dialog 2.
 */
final class Audio26579TrackInfoCallback
implements MetadataCallback {

    Audio26579TrackInfoCallback(Audio26579 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        outer.removeDialog(3);
        // Clearing the task reference marks the lookup as finished before the dialog changes.
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year; item title and description still show.
        if (trackmetadata != null) {
            outer.trackInfoYear = trackmetadata.year;
            outer.trackInfoArtist = trackmetadata.artist;
            outer.trackInfoAlbum = trackmetadata.album;
        } else {
            outer.trackInfoYear = "";
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
        }
        // The stream status is always blank on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

	final Audio26579 outer;
	final AudioItem item;

}
