/*
 * Completes a media metadata lookup for Audio114202. onMetadata copies the TrackMetadata, which
 * may be null, and the AudioItem's title and description into outer's trackInfo fields. It sets
 * metadataTask and pendingItem to null so the finished lookup is no longer referenced. It then
 * resets trackInfoScrollY to 0 for the new track before opening dialog 2.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Fills the track-info fields from the media metadata of one item, then shows dialog 2 in place of
 * dialog 3.
 */
final class Audio114202TrackInfoCallback implements com.dalvitix.dev3.englishaudiobible.MetadataCallback {
    final Audio114202 outer;
    final com.dalvitix.dev3.englishaudiobible.AudioItem item;
    
    Audio114202TrackInfoCallback(Audio114202 outer, com.dalvitix.dev3.englishaudiobible.AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(com.dalvitix.dev3.englishaudiobible.TrackMetadata metadata) {
        // Dialog 3 is dismissed first, so it does not stay open behind dialog 2.
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.trackInfoTitle = item.title;
        // Null metadata clears the fields to empty strings, so values from a previously shown
        // track are never left in the dialog.
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // This is always empty here because this path receives TrackMetadata, not
        // ShoutcastMetadata.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.pendingItem = null;
        // showingTrackInfo is set before showDialog(2), so it is already true when the dialog is
        // built.
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
        com.dalvitix.dev3.englishaudiobible.Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        return;
    }
}
