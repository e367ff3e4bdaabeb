package com.dalvitix.dev3.englishaudiobible;

final class Audio26568TrackInfoCallback implements MetadataCallback {

    final Audio26568 this$0;
    final AudioItem val$item;

    Audio26568TrackInfoCallback(Audio26568 audio26568_1, AudioItem audioitem) {
        this$0 = audio26568_1;
        val$item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        // Closes dialog 3 before showing dialog 2.
        this$0.removeDialog(3);
        // The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
        this$0.trackInfoLoader = null;
        this$0.pendingTrackItem = null;
        // Title and description always come from the item. Only artist, album and year come from
        // the metadata.
        this$0.trackTitle = val$item.title;
        if (trackmetadata != null) {
            this$0.trackArtist = trackmetadata.artist;
            this$0.trackAlbum = trackmetadata.album;
            this$0.trackYear = trackmetadata.year;
        } else {
            // Null metadata clears these fields so no values from a previous track are shown.
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        // All track fields are set before showDialog(2) runs.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
