/*
 * Completes a track-info request for one item once media metadata arrives. It writes the
 * activity's track-info fields, taking title and description from the captured item and artist,
 * album and year from the metadata. It then swaps progress dialog 3 for info dialog 2 and logs an
 * analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio26569TrackInfoCallback implements MetadataCallback {
    final Audio26569 activity;
    final AudioItem item;

    Audio26569TrackInfoCallback(Audio26569 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        // The progress dialog and pending lookup are cleared before the fields are filled and
        // dialog 2 is shown.
        this.activity.removeDialog(3);
        // The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
        this.activity.trackInfoTask = null;
        this.activity.gettingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        if (trackMetadata != null) {
            this.activity.trackInfoArtist = trackMetadata.artist;
            this.activity.trackInfoAlbum = trackMetadata.album;
            this.activity.trackInfoYear = trackMetadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Blanked on this path because there are no stream statistics here, so none from an
        // earlier stream lookup remain in the field.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The flag is set before the dialog opens.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
