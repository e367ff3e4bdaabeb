/*
 * Passes the outcome of a track info lookup for one item back to its Audio113944 owner. A result
 * goes to showTrackInfo together with the item, and an error message may be recorded on the owner.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113944TrackDownloadListener
  implements TrackInfoLoader.ResultListener
{
  final Audio113944 owner;
  final AudioItem item;

  Audio113944TrackDownloadListener(Audio113944 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastMetadata result)
  {
    this.owner.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 keep the message in lastBadHtml; any other error is dropped.
    if ((code == -3) || (code == -1))
      this.owner.lastBadHtml = message;
  }
}
