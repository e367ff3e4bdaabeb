/*
 * Passes the outcome of a stream metadata lookup for one item back to Audio26574. Success goes to
 * showTrackInfo with the captured item, and failure can at most store the page text in
 * lastBadHtml.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio26574TrackDownloadListener
  implements TrackInfoLoader.ResultListener
{
  final Audio26574 audio;
  final AudioItem item;

  Audio26574TrackDownloadListener(Audio26574 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastMetadata result)
  {
    // The result is forwarded unchanged together with the item.
    this.audio.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String page, int code)
  {
    // Only codes -3 and -1 record the page; every other code is ignored.
    if ((code == -3) || (code == -1))
      this.audio.lastBadHtml = page;
  }
}
