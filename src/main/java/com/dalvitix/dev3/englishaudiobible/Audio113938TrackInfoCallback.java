/*
 * Ends a metadata read for one AudioItem on an Audio113938 screen. onMetadata clears the pending
 * lookup and copies the item's own title and description, plus any artist, album and year, into
 * the screen's track fields. It then opens dialog 2 and logs the event.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Fills the track info dialog from media metadata.
 */
final class Audio113938TrackInfoCallback implements MetadataCallback {
    final Audio113938 audio;
    final AudioItem item;
    Audio113938TrackInfoCallback(Audio113938 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override public final void onMetadata(TrackMetadata metadata) {
        // 3: track info progress dialog
        audio.removeDialog(3);
        // Both are cleared before the dialog opens, so nothing still marks this lookup as running
        // once the info is on screen.
        audio.trackInfoTask = null;
        audio.pendingItem = null;
        audio.trackTitleText = item.title;
        // Without metadata, artist, album and year are set empty, so values from the previous
        // track never show.
        if (metadata != null) {
            audio.trackArtist = metadata.artist;
            audio.trackAlbum = metadata.album;
            audio.trackYear = metadata.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.showingTrackInfo = true;
        // 2: track info dialog
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
