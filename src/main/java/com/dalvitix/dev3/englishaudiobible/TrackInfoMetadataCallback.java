package com.dalvitix.dev3.englishaudiobible;

final class TrackInfoMetadataCallback implements MetadataCallback
{
    final Audio113407 activity;
    final AudioItem item;

    TrackInfoMetadataCallback(Audio113407 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        activity.removeDialog(3);
        Audio113407.clearLoadingState(activity);
        activity.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year, so values from an earlier track do not
        // linger.
        if (metadata != null)
        {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The fields are filled before this call so the views pick up the new values.
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
        Analytics.track("Audio", "Show Track Info", "MediaMetadata");
    }
}
