/*
 * Receives the metadata read for one item and shows it in the Audio34193 track info dialog, after
 * closing the progress dialog and clearing the pending task. Title and description always come
 * from the item; artist, album and year come from the metadata when there is any.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34193TrackInfoCallback implements MetadataCallback {
    final Audio34193 owner;
    final AudioItem item;

    Audio34193TrackInfoCallback(Audio34193 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed and the fields are reset first, so values from an earlier track
        // never carry over. Null metadata leaves artist, album and year empty rather than null.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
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
        // The status field is always empty on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.pendingItem = null;
        owner.showingTrackInfo = true;
        // The scroll offset is reset before showDialog, so the dialog opens at the top.
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
