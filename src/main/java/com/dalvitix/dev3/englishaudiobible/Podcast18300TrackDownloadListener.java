/*
 * Receives a TrackInfoLoader outcome for one AudioItem. A Shoutcast result goes straight to
 * Podcast18300.showTrackInfo together with that item, while an error only records its text in the
 * screen's lastBadHtml and shows nothing.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Podcast18300TrackDownloadListener implements TrackInfoLoader.ResultListener
{
  final Podcast18300 podcast;
  final AudioItem item;

  Podcast18300TrackDownloadListener(Podcast18300 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastMetadata result)
  {
    this.podcast.showTrackInfo(this.item, result);
  }

  /**
   * Only codes -3 and -1 store the text in lastBadHtml; any other failure is ignored and the
   * previous text stays.
   */
  @Override
  public final void onError(String html, int code)
  {
    // Keep the returned text for these two error codes
    if ((code == -3) || (code == -1))
      this.podcast.lastBadHtml = html;
  }
}
