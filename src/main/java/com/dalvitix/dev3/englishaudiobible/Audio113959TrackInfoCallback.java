/*
 * Callback for a finished metadata lookup on an Audio113959: it ends the owner's pending lookup,
 * copies the item title and any artist, album and year into the trackInfo fields, and opens dialog
 * 2 with a MediaMetadata analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Shows the track info dialog for the item once its metadata arrives.
 */
final class Audio113959TrackInfoCallback implements MetadataCallback {
    final Audio113959 owner;
    final AudioItem item;

    Audio113959TrackInfoCallback(Audio113959 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        // Dialog 3 is dismissed before dialog 2 opens.
        owner.removeDialog(3);
        // The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
        owner.pendingTask = null;
        owner.pendingAudioItem = null;
        owner.trackInfoTitle = this.item.title;
        // Null metadata gives blank artist, album and year, so nothing from the previous track is
        // left showing.
        if (trackMetadata != null) {
            owner.trackInfoArtist = trackMetadata.artist;
            owner.trackInfoAlbum = trackMetadata.album;
            owner.trackInfoYear = trackMetadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is blanked on every call, whatever the metadata holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        // Raised before showDialog(2), so the flag is already true when that dialog is requested.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
