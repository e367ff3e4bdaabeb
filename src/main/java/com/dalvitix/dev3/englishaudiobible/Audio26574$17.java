package com.dalvitix.dev3.englishaudiobible;

final class Audio26574$17
  implements MetadataCallback
{
  final Audio26574 audio;
  final AudioItem item;

  Audio26574$17(Audio26574 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    // Dialog 3 is dismissed before the fields are filled and dialog 2 is shown.
    this.audio.removeDialog(3);
    Audio26574.access$4500(this.audio);
    this.audio.trackTitle = this.item.title;
    if (metadata != null)
    {
      this.audio.trackArtist = metadata.artist;
      this.audio.trackAlbum = metadata.album;
      this.audio.trackYear = metadata.year;
    }
    else
    {
      // Null metadata blanks these fields so none keeps the previous track's value.
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackYear = "";
    }
    this.audio.trackShoutcast = "";
    this.audio.trackDescription = this.item.description;
    Audio26574.access$4300(this.audio);
    this.audio.showingTrackInfo = true;
    Audio26574.access$4700(this.audio);
    // Every track field is set above, because dialog 2 is shown last.
    this.audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
