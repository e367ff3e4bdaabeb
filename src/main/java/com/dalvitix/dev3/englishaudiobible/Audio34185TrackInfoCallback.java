package com.dalvitix.dev3.englishaudiobible;

final class Audio34185TrackInfoCallback
    implements MetadataCallback
{

    final Audio34185 this$0;
    final AudioItem val$item;

    Audio34185TrackInfoCallback(Audio34185 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    /**
     * Fills the track info from the item and its metadata, then switches dialog 3 for dialog 2.
     */
    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        this$0.removeDialog(3);
        // The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
        this$0.metadataFetchTask = null;
        this$0.pendingAudioItem = null;
        this$0.trackInfoTitle = val$item.title;
        // Null metadata blanks artist, album and year to empty strings, never leaving them null
        // for the layout.
        if (trackmetadata != null)
        {
            this$0.trackInfoArtist = trackmetadata.artist;
            this$0.trackInfoAlbum = trackmetadata.album;
            this$0.trackInfoYear = trackmetadata.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // The fields are all assigned first so that the dialog shows the new values.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
