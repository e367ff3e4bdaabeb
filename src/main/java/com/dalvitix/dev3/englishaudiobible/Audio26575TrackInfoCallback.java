/*
 * Completes a media metadata lookup for Audio26575 and shows dialog 2. After progress dialog 3 is
 * removed and infoTask is dropped, every field the dialog reads is written, showingTrackInfo is
 * set and pendingItem is cleared, all before showDialog(2). The MediaMetadata analytics event is
 * logged last, once the dialog has been requested.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio26575TrackInfoCallback implements MetadataCallback {
    final Audio26575 owner;
    final AudioItem item;
    Audio26575TrackInfoCallback(Audio26575 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.infoTask = null;

        // Title and description always come from the item; only artist, album and year come from
        // the metadata. On null they are blanked so values from an earlier track do not remain.
        owner.trackInfoTitle       = item.title;
        if (metadata != null) {
            owner.trackInfoArtist      = metadata.artist;
            owner.trackInfoAlbum       = metadata.album;
            owner.trackInfoYear        = metadata.year;
        }
        else {
            owner.trackInfoArtist      = "";
            owner.trackInfoAlbum       = "";
            owner.trackInfoYear        = "";
        }
        owner.trackInfoShoutcast   = "";
        owner.trackInfoDescription = item.description;

        // Reset the scroll position and show the dialog
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info",
                "MediaMetadata");
    }
}
