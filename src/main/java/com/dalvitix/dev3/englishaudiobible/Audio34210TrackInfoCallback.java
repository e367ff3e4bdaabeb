/*
 * MetadataCallback that finishes an Audio34210 track info lookup. It removes dialog 3 and clears
 * the pending task and item. It then writes title and description from the item and artist, album
 * and year from the metadata, resets the scroll, sets trackInfoShowing and opens dialog 2.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Fills the owner's track-info fields from the retrieved metadata and then shows dialog 2.
 */
final class Audio34210TrackInfoCallback implements MetadataCallback {
    final Audio34210 owner;
    final AudioItem item;

    Audio34210TrackInfoCallback(Audio34210 parm, AudioItem item) {
        this.owner = parm;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        // The lookup is over, so trackInfoTask and trackInfoItem are cleared before the dialog
        // opens.
        owner.trackInfoTask = null; owner.trackInfoItem = null;

        // initialize
        owner.trackInfoTitle = item.title;
        // Without metadata these fields are blanked, so values from a previously shown track never
        // appear.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Only artist, album and year come from metadata, so the shoutcast field is blank on every
        // branch.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Reset so an earlier dialog's scroll position does not carry over.
        owner.trackInfoScrollY = 0;

        // Set before showDialog(2), so it is true while the dialog is created.
        owner.trackInfoShowing = true;
        owner.showDialog(2);

        // The MediaMetadata label separates this path from the Error (AssetFileDescriptor)
        // fallback.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
