/*
 * Turns the tag metadata read for one AudioItem into the owner's track-info dialog. onMetadata
 * removes dialog 3, clears the owner's task and pending item, and copies the title and description
 * from the item and the artist, album and year from the tags. It then resets the scroll offset,
 * marks the info as showing, opens dialog 2 and logs an Analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

// Shows track info once the media metadata is available
final class Audio34188TrackInfoCallback implements MetadataCallback {
    final Audio34188 owner;
    final AudioItem item;

    Audio34188TrackInfoCallback(Audio34188 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata tags) {
        owner.removeDialog(3);
        // Both are cleared before the dialog opens, so the owner no longer holds the finished
        // fetch or its item.
        owner.trackInfoTask = null; owner.gettingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // Null tags blank the artist, album and year instead of leaving values from an earlier
        // track.
        if (tags != null) {
            owner.trackInfoArtist = tags.artist;
            owner.trackInfoAlbum = tags.album;
            owner.trackInfoYear = tags.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared, since only tag fields come from the metadata.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Each newly shown item starts scrolled to the top, whatever offset the previous one had.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // All trackInfo fields are filled before dialog 2 opens, so it reads this item's values.
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
