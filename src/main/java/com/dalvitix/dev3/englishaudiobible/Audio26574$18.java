package com.dalvitix.dev3.englishaudiobible;

final class Audio26574$18
  implements Runnable
{
  final Audio26574 audio;
  final AudioItem item;

  Audio26574$18(Audio26574 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // These are the same steps as the metadata callback, but artist, album and year are always
    // blank here.
    this.audio.removeDialog(3);
    Audio26574.access$4500(this.audio);
    Audio26574.access$4700(this.audio);
    this.audio.trackTitle = this.item.title;
    this.audio.trackArtist = "";
    this.audio.trackAlbum = "";
    this.audio.trackYear = "";
    this.audio.trackShoutcast = "";
    this.audio.trackDescription = this.item.description;
    Audio26574.access$4300(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
    // The distinct label lets this path be counted apart.
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
