/*
 * Turns TrackMetadata for one AudioItem into Audio113956's track info state and shows it. The
 * lookup's pending task and item are cleared, the title and description come from the item, and
 * the artist, album and year come from the metadata. showingTrackInfo is set before dialog 2
 * opens, and then an analytics event is sent.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113956TrackInfoCallback implements MetadataCallback {
    final Audio113956 owner;
    final AudioItem item;
    Audio113956TrackInfoCallback(Audio113956 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Replaces dialog 3 with dialog 2. A null metadata blanks artist, album and year so no
        // values from an earlier track remain.
        owner.removeDialog(3);
        // The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
        owner.trackInfoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // No shoutcast data comes with TrackMetadata, so this field is blanked on every call.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
