package com.dalvitix.dev3.englishaudiobible;

final class ShowTrackInfoResultListener implements MetadataCallback
{
    final Audio114193 audio;
    final AudioItem    item;

    ShowTrackInfoResultListener(Audio114193 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        audio.removeDialog(3);
        audio.clearTrackInfoLoading();
        audio.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year so values from a previous track are not
        // shown.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // Views and saved state are updated, with showingTrackInfo true, before the dialog opens.
        audio.refreshTrackInfoViews();

        audio.showingTrackInfo = true;
        audio.saveTrackInfoState();

        // track info dialog
        audio.showDialog(2);

        // The label separates this path from the error path's analytics event.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
