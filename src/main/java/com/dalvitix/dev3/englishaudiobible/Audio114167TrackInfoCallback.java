/*
 * Completes a metadata lookup for one Audio114167 item. It closes progress dialog 3, clears the
 * activity's metadataTask and pendingAudioItem, and writes the title, description and metadata
 * fields into the activity. It then opens dialog 2 and logs the MediaMetadata label. The trackInfo
 * fields are shared with the dialog, so every assignment happens before showDialog(2).
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114167TrackInfoCallback implements MetadataCallback {
    private final AudioItem item;
    private final Audio114167 audio;

    Audio114167TrackInfoCallback(Audio114167 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Null metadata blanks artist, album and year so values from an earlier track never show. All
     * fields are set before updateTrackInfoViews() and showDialog(2).
     */
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        audio.removeDialog(3);
        // The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
        audio.metadataTask = null;
        audio.pendingAudioItem = null;
        audio.trackInfoTitle = item.title;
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
        // Emptied in both branches; TrackMetadata contributes no value to it here.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
