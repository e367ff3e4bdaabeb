/*
 * MetadataCallback that ends an Audio34211 track info lookup. It clears the pending task and item,
 * fills the trackInfo fields from the item and the metadata, and opens dialog 2.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34211TrackInfoCallback implements MetadataCallback {

    final Audio34211 owner;

    Audio34211TrackInfoCallback(Audio34211 owner, AudioItem audioitem) {
        this.owner = owner;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        // The lookup is finished, so trackInfoTask and gettingTrackInfoItem are cleared.
        owner.trackInfoTask = null; owner.gettingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // Null metadata still opens the dialog; artist, album and year are then blanked so an
        // earlier track's values do not remain.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Reset so the dialog does not reuse an earlier scroll position.
        owner.trackInfoScrollY = 0;
        // showingTrackInfo is set before dialog 2 is opened.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        // The MediaMetadata label separates this path from the Error (AssetFileDescriptor)
        // fallback.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final AudioItem item;
}
