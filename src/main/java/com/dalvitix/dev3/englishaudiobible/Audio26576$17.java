package com.dalvitix.dev3.englishaudiobible;

/**
 * Fills the track info fields from media metadata and shows the dialog. A null result blanks
 * artist, album and year so values from an earlier track do not remain.
 */
final class Audio26576$17 implements MetadataCallback {
    final Audio26576 audio;
    final AudioItem item;

    Audio26576$17(Audio26576 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        audio.removeDialog(3);
        audio.initTrackInfoDialog();
        audio.infoTitle = item.title;
        if (metadata != null)
        {
            audio.infoArtist = metadata.artist;
            audio.infoAlbum = metadata.album;
            audio.infoYear = metadata.year;
        }
        else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        audio.setTrackInfoDialogText();
        audio.showingTrackInfo = true;
        audio.resetTrackInfoTask();
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
