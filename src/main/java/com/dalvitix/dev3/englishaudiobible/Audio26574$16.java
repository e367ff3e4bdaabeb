package com.dalvitix.dev3.englishaudiobible;

final class Audio26574$16
  implements TrackInfoLoader.ResultListener
{
  final Audio26574 audio;
  final AudioItem item;

  Audio26574$16(Audio26574 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackResult result)
  {
    // The result is forwarded unchanged together with the item.
    Audio26574.access$2900(this.audio, this.item, result);
  }

  @Override
  public final void onStatus(String page, int code)
  {
    // Only codes -3 and -1 record the page; every other code is ignored.
    if ((code == -3) || (code == -1))
      this.audio.lastInvalidPage = page;
  }
}
