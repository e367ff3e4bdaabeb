/*
 * Callback for a finished metadata lookup on an Audio113960: it closes dialog 3, ends the pending
 * lookup, copies the item title and the metadata's artist, album and year to the owner and opens
 * dialog 2.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113960TrackInfoCallback implements MetadataCallback {
    final Audio113960 owner;
    final AudioItem item;

    Audio113960TrackInfoCallback(final Audio113960 audio, final AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public void onMetadata(final TrackMetadata metadata) {
        // The owner's fields are cleared first so nothing from a previous track remains.
        owner.removeDialog(3);
        // The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
        owner.trackInfoTask = null;
        owner.gettingTrackInfoItem = null;

        owner.trackInfoTitle = item.title;
        // Null metadata still shows the dialog, with artist, album and year blank.
        if( metadata != null ) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is blanked on every call, whatever the metadata holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;                    
        // Raised before showDialog(2), so it is already true when dialog 2 is requested.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
