/*
 * Applies the result of a metadata lookup for one item to Audio113946. onMetadata closes dialog 3
 * and clears metadataTask and pendingAudioItem. It copies title and description from the item, and
 * artist, album and year from the metadata. Finally it sets showingTrackInfo, opens dialog 2 and
 * logs the MediaMetadata analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113946TrackInfoCallback implements MetadataCallback {

    final Audio113946 owner;
    /**
     * The item the lookup was started for. Its title and description are used whatever the
     * metadata holds.
     */
    final AudioItem item;

    Audio113946TrackInfoCallback(Audio113946 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        owner.removeDialog(3);
        // The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
        owner.metadataTask = null;
        owner.pendingAudioItem = null;
        owner.trackInfoTitle = item.title;
        // Null metadata still shows the dialog, with blank artist, album and year.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, and every track info field is assigned before
        // showDialog(2).
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
