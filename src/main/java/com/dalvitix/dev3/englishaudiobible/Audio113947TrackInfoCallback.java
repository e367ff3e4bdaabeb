/*
 * Completes a metadata lookup for one item on Audio113947. It removes dialog 3 and clears
 * trackInfoTask and pendingItem. It writes title and description from the item, and artist, album
 * and year from the metadata or as blanks. It then clears the shoutcast field, sets
 * showingTrackInfo, opens dialog 2 and logs the MediaMetadata event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113947TrackInfoCallback implements MetadataCallback {
    final Audio113947 activity;
    final AudioItem item;

    Audio113947TrackInfoCallback(final Audio113947 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        // Dialog 3 is removed and pending info cleared before the fields are filled. Dialog 2 is
        // shown only after all of them are set.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = this.item.title;
        // Null metadata gives empty strings rather than nulls for artist, album and year.
        if (trackMetadata != null) {
            activity.trackInfoArtist = trackMetadata.artist;
            activity.trackInfoAlbum = trackMetadata.album;
            activity.trackInfoYear = trackMetadata.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Blanked on every call, so shoutcast text from a stream shown earlier is not carried
        // over.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
