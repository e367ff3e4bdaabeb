package com.dalvitix.dev3.englishaudiobible;

final class Audio114199TrackInfoCallback
    implements MetadataCallback
{

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.trackTitle = val$item.title;
        // Null metadata blanks artist, album and year so values from a previously shown track are
        // not left in the dialog.
        if(trackmetadata != null)
        {
            this$0.trackArtist = trackmetadata.artist;
            this$0.trackAlbum = trackmetadata.album;
            this$0.trackYear = trackmetadata.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        // All fields are set before showDialog so the dialog shows this item's values.
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.pendingItem = null;
        this$0.showingTrackInfo = true;
        this$0.trackInfoScrollY = 0;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio114199 this$0;
    final AudioItem val$item;

    Audio114199TrackInfoCallback(Audio114199 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
