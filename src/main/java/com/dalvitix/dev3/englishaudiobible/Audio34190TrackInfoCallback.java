/*
 * Fills the Audio34190 activity's track-info fields from the TrackMetadata returned for a selected
 * item, using blanks when the metadata is null. Dialog 3 is closed first, then pendingTask and
 * pendingItem are cleared, and dialog 2 opens last.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34190TrackInfoCallback implements MetadataCallback {
    final Audio34190 audio;
    final AudioItem item;

    Audio34190TrackInfoCallback(Audio34190 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata meta) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        // Clearing pendingTask marks the lookup as finished, so the activity keeps no reference to
        // it.
        audio.pendingTask = null;
        audio.trackInfoTitle = item.title;
        if (meta != null) {
            audio.trackInfoArtist = meta.artist;
            audio.trackInfoAlbum = meta.album;
            audio.trackInfoYear = meta.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast field is always blank on this metadata path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // All fields are set before binding and refreshing, so the views show this item.
        audio.pendingItem = null;
        audio.showingTrackInfo = true;
        audio.trackInfoScrollY = 0;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
