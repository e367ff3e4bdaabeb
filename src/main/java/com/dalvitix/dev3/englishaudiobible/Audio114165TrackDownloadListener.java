/*
 * Routes a TrackInfoLoader outcome for one AudioItem back to Audio114165. Results go to
 * showTrackInfo with the stored item, and errors may record their text on the activity.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114165TrackDownloadListener implements TrackInfoLoader.ResultListener
{
  final Audio114165 owner;
  final AudioItem item;

  Audio114165TrackDownloadListener(Audio114165 owner, AudioItem item)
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
  public final void onError(String html, int errorCode)
  {
    // Only error codes -3 and -1 keep the returned html in lastBadHtml; other codes are ignored.
    if((errorCode == -3) || (errorCode == -1))
    {
      this.owner.lastBadHtml = html;
    }
  }
}
