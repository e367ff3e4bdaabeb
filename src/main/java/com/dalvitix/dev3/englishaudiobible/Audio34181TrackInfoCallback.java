/*
 * Receives the metadata read for one Audio34181 item, writes it with the item's title and
 * description into the activity's track info fields, and opens dialog 2. A null result still opens
 * the dialog, only without artist, album and year.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34181TrackInfoCallback
implements MetadataCallback
{
    final Audio34181 audio;
    final AudioItem item;

    Audio34181TrackInfoCallback(Audio34181 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        audio.removeDialog(3);
        // Clearing loadTask here, and pendingItem below, marks the fetch as finished in the
        // activity.
        audio.loadTask = null;

        audio.trackInfoTitle = item.title;
        // Without metadata, artist, album and year become empty strings rather than null.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // This path never fills the shoutcast field.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.pendingItem = null;

        audio.showingTrackInfo = true;
        audio.trackInfoScrollY = 0;
        audio.showDialog(2);
        // The MediaMetadata label keeps this path apart from the error task's label.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
