package com.dalvitix.dev3.englishaudiobible;

final class Audio114196$17
  implements MetadataCallback
{
  final Audio114196 audio;
  final AudioItem item;

  Audio114196$17(Audio114196 paramAudio114196, AudioItem paramAudioItem)
  {
    this.audio = paramAudio114196;
    this.item = paramAudioItem;
  }

  @Override
  public final void onMetadata(TrackMetadata paramTrackMetadata)
  {
    this.audio.removeDialog(3);
    Audio114196.dismissProgress(this.audio);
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
    // The labels are updated before showingTrackInfo is set and the view is refreshed.
    Audio114196.updateTrackInfoLabels(this.audio);
    this.audio.showingTrackInfo = true;
    Audio114196.refreshTrackInfoView(this.audio);
    this.audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
