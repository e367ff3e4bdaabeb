/*
 * Callback for metadata arriving for an item: it removes dialog 3, cancels the track info request,
 * fills the outer object's track info fields from the item and the metadata, then refreshes the
 * display and shows dialog 2.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34208$17 implements MetadataCallback {
    Audio34208$17(
            final Audio34208 outer,
            final AudioItem item
    ){
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        outer.removeDialog(3);
        outer.cancelTrackInfoRequest();
        outer.trackInfoTitle = item.title;
        // A null metadata blanks artist, album and year, so values from an earlier track are not
        // kept.
        if(metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        }else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoText();
        outer.showingTrackInfo = true;
        outer.refreshControls();
        outer.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio34208 outer;
    final AudioItem item;
}
