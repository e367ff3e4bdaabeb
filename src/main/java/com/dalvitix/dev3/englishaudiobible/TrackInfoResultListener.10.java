package com.dalvitix.dev3.englishaudiobible;

final class TrackInfoResultListener implements TrackInfoLoader.ResultListener
{
  final Audio113948 owner;
  final AudioItem item;

  TrackInfoResultListener(Audio113948 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(TrackResult trackResult)
  {
    owner.showTrackInfo(item, trackResult);
  }

  @Override
  public final void onStatus(String html, int code)
  {
    if(code == -3
    || code == -1)
      owner.lastInvalidHtml = html;
  }
}
