package com.dalvitix.dev3.englishaudiobible;

final class Audio34172$17 implements MetadataCallback {
    final Audio34172 this$0;
    final AudioItem val$item;

    Audio34172$17(Audio34172 audio34172, AudioItem audioitem) {
        this$0 = audio34172;
        val$item = audioitem;
    }
	
	@Override
	public final void onTrackInfoLoaded(TrackMetadata trackmetadata) {
        this$0.removeDialog(3);
        Audio34172.access$4500(this$0);
        this$0.trackInfoTitle = val$item.title;
        if(trackmetadata != null)
        {
            this$0.trackInfoArtist = trackmetadata.artist;
            this$0.trackInfoAlbum = trackmetadata.album;
            this$0.trackInfoGenre = trackmetadata.genre;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoGenre = "";
        }
        this$0.trackInfoComment = "";
        // Title and description always come from the item, not from the metadata.
        this$0.trackInfoDescription = val$item.description;
        Audio34172.access$4300(this$0);
        // Set before showDialog(2) so the dialog sees the flag.
        this$0.trackInfoShowing = true;
        Audio34172.access$4700(this$0);
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
