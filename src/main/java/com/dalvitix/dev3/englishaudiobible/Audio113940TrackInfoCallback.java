/*
 * Finishes a metadata read for one AudioItem on an Audio113940 screen. onMetadata closes dialog 3,
 * clears infoTask and pendingItem, and fills the trackInfo fields from the item and the metadata.
 * It then sets showingTrackInfo, opens dialog 2 and logs the MediaMetadata event last.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113940TrackInfoCallback implements MetadataCallback {
    final Audio113940 owner;
    final AudioItem item;

    Audio113940TrackInfoCallback(Audio113940 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        } else {
            // Cleared rather than left alone so a previous track's artist, album and year never
            // carry over when metadata is null.
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast section is always blanked on this path, whatever the metadata holds.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        // All fields and the flag are set first, so the dialog opens with this track's values.
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
