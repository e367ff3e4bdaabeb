/*
 * Turns a finished metadata lookup for one Audio26552 item into the track-info dialog. Progress
 * dialog 3 is closed and the pending task and item are cleared. The item's title and description
 * and the metadata's artist, album and year go into the activity's trackInfo fields, then dialog 2
 * opens and an analytics event is logged.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio26552TrackInfoCallback implements MetadataCallback {

    final Audio26552 audio;
    final AudioItem item;
    Audio26552TrackInfoCallback(Audio26552 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        audio.removeDialog(3);
        // The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
        audio.trackInfoTask = null;
        audio.gettingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        // Blanks replace null metadata, so values from an earlier track are not shown. Title and
        // description always come from the item.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Cleared on this path so that stream figures set for an earlier track are not carried
        // into this dialog.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
