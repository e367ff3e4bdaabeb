package com.dalvitix.dev3.englishaudiobible;

final class Audio114196TrackInfoCallback
  implements MetadataCallback
{
  final Audio114196 audio;
  final AudioItem item;

  Audio114196TrackInfoCallback(Audio114196 paramAudio114196, AudioItem paramAudioItem)
  {
    this.audio = paramAudio114196;
    this.item = paramAudioItem;
  }

  @Override
  public final void onMetadata(TrackMetadata paramTrackMetadata)
  {
    this.audio.removeDialog(3);
    this.audio.pendingTask = null;
    this.audio.trackInfoTitle = this.item.title;
    // When metadata is null the dialog is still shown, with artist, album and year cleared to
    // empty strings.
    if (paramTrackMetadata != null)
    {
      this.audio.trackInfoArtist = paramTrackMetadata.artist;
      this.audio.trackInfoAlbum = paramTrackMetadata.album;
      this.audio.trackInfoYear = paramTrackMetadata.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // The lookup is over once the fields are set; the dialog opens scrolled to the top.
    this.audio.pendingItem = null;
    this.audio.showingTrackInfo = true;
    this.audio.trackInfoScrollY = 0;
    this.audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
