/*
 * Passes a track info lookup for one item back to Audio113948. Results go to showTrackInfo, and
 * for error codes -3 and -1 the HTML is kept in lastInvalidHtml.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113948TrackDownloadListener implements TrackInfoLoader.ResultListener
{
  final Audio113948 owner;
  final AudioItem item;

  Audio113948TrackDownloadListener(Audio113948 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastMetadata trackResult)
  {
    owner.showTrackInfo(item, trackResult);
  }

  @Override
  public final void onError(String html, int code)
  {
    if(code == -3
    || code == -1)
      owner.lastInvalidHtml = html;
  }
}
