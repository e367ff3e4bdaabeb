/*
 * Finishes a metadata lookup on Audio114198. It closes dialog 3 and drops trackInfoTask and
 * trackInfoItem. It fills the title and description from the AudioItem and the artist, album and
 * year from the metadata, then resets the scroll offset and opens dialog 2. Here trackInfoTask and
 * trackInfoItem are cleared at the points where the sibling callbacks clear pendingTask and
 * pendingItem.
 */
package com.dalvitix.dev3.englishaudiobible;

// Shows the track info dialog once the metadata of an item is available; null metadata leaves
// artist, album and year empty.
final class Audio114198TrackInfoCallback implements MetadataCallback {
    final Audio114198 activity;
    final AudioItem item;

    Audio114198TrackInfoCallback(Audio114198 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        activity.removeDialog(3);
        // The reset runs before the fields are set so it cannot clear them.
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;

        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        // The shoutcast text is blanked on every call because this callback has no source for it.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The fields are refreshed and the flag set before showDialog, so the dialog opens with
        // this item's info.
        activity.trackInfoItem = null;

        activity.showingTrackInfo = true;
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
        // The MediaMetadata label separates this path from the error fallback's analytics event.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
