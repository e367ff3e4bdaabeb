/*
 * Handles a finished media-metadata lookup for the captured item. Dialog 3 is closed,
 * trackInfoLoader and pendingInfoItem are cleared, and the trackInfo fields are filled from the
 * item and any metadata. Dialog 2 then opens with showingTrackInfo set.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34199TrackInfoCallback implements
    MetadataCallback {

    final Audio34199 audio;
    final AudioItem item;

    Audio34199TrackInfoCallback(Audio34199 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata result) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        // Both are cleared because the lookup has ended, so neither is still held as pending.
        audio.trackInfoLoader = null; audio.pendingInfoItem = null;
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank.
        if (result != null) {
            audio.trackInfoArtist = result.artist;
            audio.trackInfoAlbum = result.album;
            audio.trackInfoYear = result.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path, because a metadata result does not
        // fill it.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
