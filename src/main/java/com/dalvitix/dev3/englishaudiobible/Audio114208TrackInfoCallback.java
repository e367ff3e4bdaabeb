/*
 * Ends a metadata lookup for one AudioItem on an Audio114208 screen. It removes dialog 3 and
 * clears the pending task and item. It copies the item's title and description, plus any artist,
 * album and year, into the screen's fields. It then opens dialog 2 scrolled to the top and logs
 * the event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114208TrackInfoCallback implements MetadataCallback {
    final Audio114208 outer;
    final AudioItem item;

    Audio114208TrackInfoCallback(Audio114208 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        outer.removeDialog(3);

        outer.trackInfoTask = null;

        outer.trackInfoTitle = item.title;
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            // With null metadata these fields are blanked, so an earlier track's values are not
            // shown.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.gettingTrackInfoItem = null;
        // Set before showDialog(2), so the flag already holds when the dialog appears.
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
        // The label tells these apart from the fallback in Audio114208$18.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
