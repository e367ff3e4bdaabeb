package com.dalvitix.dev3.englishaudiobible;

final class MetadataShowListener implements MetadataCallback
{
    final Audio34174 audio;
    final AudioItem item;

    MetadataShowListener(Audio34174 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        // clearTrackInfo runs before the fields are assigned so it cannot wipe them. Views update
        // only after every field is set.
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // Null metadata falls back to empty strings so the views never receive null. The Shoutcast
        // field is always empty on this path.
        if (metadata != null) {
            this.audio.trackInfoArtist = metadata.artist;
            this.audio.trackInfoAlbum = metadata.album;
            this.audio.trackInfoYear = metadata.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.resetTrackInfoViews();
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        return;
    }
}
