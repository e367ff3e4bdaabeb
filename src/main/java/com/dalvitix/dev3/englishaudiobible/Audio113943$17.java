package com.dalvitix.dev3.englishaudiobible;

final class Audio113943$17
    implements com.dalvitix.dev3.englishaudiobible.MetadataLoader.MetadataCallback
{

    final Audio113943 activity;
    final AudioItem val$item;

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        activity.removeDialog(3);
        Audio113943.access$4500(activity);
        activity.trackInfoTitle = val$item.title;
        // Without metadata, the fields are blanked so the dialog does not show values left from an
        // earlier track.
        if (trackmetadata != null)
        {
            activity.trackInfoArtist = trackmetadata.artist;
            activity.trackInfoAlbum = trackmetadata.album;
            activity.trackInfoYear = trackmetadata.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast is always cleared here because it comes from neither the item nor the
        // metadata.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$item.description;
        Audio113943.access$4300(activity);
        // All fields are set before showDialog so the dialog reads the values for this item.
        activity.trackInfoShowing = true;
        Audio113943.access$4700(activity);
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    Audio113943$17(Audio113943 audio113943, AudioItem audioitem)
    {
        activity = audio113943;
        val$item = audioitem;
    }
}
