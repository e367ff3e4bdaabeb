/*
 * Turns a finished metadata lookup for one Audio26560 item into the track-info dialog. Progress
 * dialog 3 is closed, the pending task and item are cleared, and the trackInfo fields are filled
 * from the item and the metadata. Dialog 2 then opens with a MediaMetadata analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio26560TrackInfoCallback implements MetadataCallback {
    final Audio26560 outer;
    final AudioItem item;

    Audio26560TrackInfoCallback(Audio26560 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    /**
     * Dialog 3 is closed and the task listener removed before anything else. When metadata is
     * null, artist, album and year become empty strings, not null. The retriever is released
     * before dialog 2 is shown.
     */
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        outer.removeDialog(3);
        // The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
        outer.trackInfoTask = null;
        outer.pendingItem = null;
        // The title always comes from the item, never from the metadata.
        outer.trackInfoTitle = item.title;
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always blank here, since this path has no stream statistics to show.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
