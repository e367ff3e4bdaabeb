/*
 * Finishes a metadata lookup on Audio113412 by nulling trackInfoTask and trackInfoItem and copying
 * the track's title and description plus the metadata's artist, album and year into the trackInfo
 * fields. It then opens dialog 2 and logs the MediaMetadata event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113412TrackInfoCallback implements MetadataCallback {

    final Audio113412 owner;
    final AudioItem track;

    Audio113412TrackInfoCallback(Audio113412 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }


    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        // Both owner fields are nulled before dialog 2 opens, so later code sees them empty.
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = track.title;
        // If we got media metadata, assign it to track info, otherwise clear all properties except title.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast text is always empty here, and showingTrackInfo is already true by the time
        // showDialog(2) runs.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        // The label separates this path from the fallback path.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
