package com.dalvitix.dev3.englishaudiobible;

final class Podcast18300$15 implements TrackInfoLoader.ResultListener
{
  final Podcast18300 podcast;
  final AudioItem item;

  Podcast18300$15(Podcast18300 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onResult(TrackResult result)
  {
    Podcast18300.access$2300(this.podcast, this.item, result);
  }

  /**
   * Only codes -3 and -1 store the text in lastBadHtml; any other failure is ignored and the
   * previous text stays.
   */
  @Override
  public final void onFailure(String html, int code)
  {
    // Keep the returned text for these two error codes
    if ((code == -3) || (code == -1))
      this.podcast.lastBadHtml = html;
  }
}
