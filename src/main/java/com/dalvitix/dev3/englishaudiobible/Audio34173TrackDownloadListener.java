/*
 * Handles the outcome of a TrackInfoLoader fetch for one AudioItem. A result goes with that item
 * to the activity's showTrackInfo, and a matching error stores its message on the activity.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34173TrackDownloadListener
  implements TrackInfoLoader.ResultListener
{
  final Audio34173 activity;
  final AudioItem item;
  
  Audio34173TrackDownloadListener(Audio34173 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(ShoutcastMetadata result)
  {
    // The stored item is passed along so the result is shown for the track it was requested for.
    this.activity.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String message, int errorCode)
  {
    // Only codes -3 and -1 keep the message as lastInvalidHtml; every other error code is ignored.
    if ((errorCode == -3) || (errorCode == -1)) {
      this.activity.lastInvalidHtml = message;
    }
  }
}
