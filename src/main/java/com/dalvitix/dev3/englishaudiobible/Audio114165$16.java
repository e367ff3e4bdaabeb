package com.dalvitix.dev3.englishaudiobible;

final class TrackInfoResultListener implements TrackRequest.ResultListener
{
  final Audio114165 owner;
  final AudioItem item;

  TrackInfoResultListener(Audio114165 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(TrackResult result)
  {
    Audio114165.access$2900(this.owner, this.item, result);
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
