package com.dalvitix.dev3.englishaudiobible;

final class Audio34172TrackInfoCallback implements MetadataCallback {
    final Audio34172 this$0;
    final AudioItem val$item;

    Audio34172TrackInfoCallback(Audio34172 audio34172, AudioItem audioitem) {
        this$0 = audio34172;
        val$item = audioitem;
    }
	
	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.trackInfoTitle = val$item.title;
        if(trackmetadata != null)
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
        // Title and description always come from the item, not from the metadata.
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        // Set before showDialog(2) so the dialog sees the flag.
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
