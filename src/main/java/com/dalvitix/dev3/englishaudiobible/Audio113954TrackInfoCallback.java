/*
 * Receives TrackMetadata for one AudioItem and turns it into the Audio113954 activity's track info
 * state. It clears the pending lookup, copies the title and description from the item and the
 * artist, album and year from the metadata, then opens dialog 2 and logs an analytics event. Every
 * field is written before showDialog(2) is called.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113954TrackInfoCallback implements MetadataCallback {
    final Audio113954 audio;
    final AudioItem item;

    Audio113954TrackInfoCallback(Audio113954 _audio, AudioItem _item) {
        audio = _audio;
        item = _item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown. Null metadata leaves artist, album and
        // year blank, and the shoutcast field is always cleared.
        audio.removeDialog(3);
        // The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
        audio.pendingTask = null;
        // Cleared together with pendingTask so that neither still refers to the finished lookup.
        audio.pendingAudioItem = null;
        audio.trackInfoTitle = item.title;

        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
