/*
 * Ends a metadata lookup for one AudioItem on an Audio114206 screen. It clears the pending task
 * and item, and copies the item's title and description into the screen's track info fields along
 * with any artist, album and year. It then shows dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114206TrackInfoCallback implements MetadataCallback {
    final Audio114206 outer;
    final AudioItem track;

    Audio114206TrackInfoCallback(Audio114206 outer, AudioItem track) {
        this.outer = outer;
        this.track = track;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // The lookup is over: its progress dialog is removed and it is no longer pending.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = track.title;

        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else{
            // Blank the fields so values from a previously shown track do not remain.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // The shoutcast text is blank on this path whether or not metadata arrived.
        outer.trackInfoShoutcast = "";

        outer.trackInfoDescription = track.description;

        outer.showingTrackInfo = true;
        outer.showDialog(2);

        // Log the event
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
