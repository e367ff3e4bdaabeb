package com.dalvitix.dev3.englishaudiobible;

// Shows track info once the media metadata is available
final class Audio34188TrackInfoCallback implements MetadataCallback {
    final Audio34188 this$0;
    final AudioItem val$a;

    Audio34188TrackInfoCallback(Audio34188 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onMetadata(TrackMetadata tags) {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null; this$0.gettingTrackInfoItem = null;
        this$0.trackInfoTitle = val$a.title;
        // Null tags blank the artist, album and year instead of leaving values from an earlier
        // track.
        if (tags != null) {
            this$0.trackInfoArtist = tags.artist;
            this$0.trackInfoAlbum = tags.album;
            this$0.trackInfoYear = tags.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared, since only tag fields come from the metadata.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        // All trackInfo fields are filled before dialog 2 opens, so it reads this item's values.
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
