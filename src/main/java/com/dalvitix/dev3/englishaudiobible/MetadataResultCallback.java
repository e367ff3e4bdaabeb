/*
 * Fills the owner's track-info fields from an AudioItem plus an optional TrackMetadata result,
 * then removes dialog 3 and shows dialog 2 and logs an analytics event; the owner's UI settings
 * are loaded first and saved once the fields and the showingTrackInfo flag are set.
 */
package com.dalvitix.dev3.englishaudiobible;

/** Shows the track info dialog once the metadata of an AudioItem is read. */
final class MetadataResultCallback implements MetadataCallback {

    MetadataResultCallback(final Audio113939 pOwner,
        final AudioItem pItem) {
        owner = pOwner;
        item = pItem;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.loadUiSettings();
        owner.trackInfoTitle = item.title;
        // A null metadata result still shows the dialog, with artist, album and year set to empty
        // strings so nothing is kept from a previous track.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.notificationHelper();
        owner.showingTrackInfo = true;
        owner.saveUiSettings();
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    /** The component Audio113939. */
    private final Audio113939 owner;

    /** The component AudioItem. */
    private final AudioItem item;

}
