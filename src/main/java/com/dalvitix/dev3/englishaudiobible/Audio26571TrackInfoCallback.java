/*
 * Completes a track-info lookup for Audio26571 when media metadata arrives. The item captured at
 * construction always supplies title and description, and the shoutcast text is blanked because
 * this path has no stream statistics. pendingTask and pendingItem are cleared before the fields
 * are written, and the analytics event is logged only after showDialog(2) is called.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Fills the track info fields from metadata, using empty strings when metadata is null. It then
 * swaps dialog 3 for dialog 2.
 */
final class Audio26571TrackInfoCallback implements MetadataCallback {
    final Audio26571 outer;
    final AudioItem item;
    Audio26571TrackInfoCallback(Audio26571 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        outer.removeDialog(3);
        // The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
        outer.pendingTask = null;
        outer.pendingItem = null;

        outer.trackInfoTitle = item.title;

        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;

        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.showingTrackInfo = true;
        outer.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
