/*
 * Passes a TrackInfoLoader outcome for one AudioItem back to Audio114166. A result goes to
 * showTrackInfo, and an error with code -3 or -1 stores its message in mLastInvalidInfoUrl.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114166TrackDownloadListener
  implements TrackInfoLoader.ResultListener
{
  final Audio114166 owner;
  final AudioItem item;

  Audio114166TrackDownloadListener(Audio114166 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 store the message. Other codes are ignored.
    if ((code == -3) || (code == -1)) {
      owner.mLastInvalidInfoUrl = message;
    }
  }
  
  @Override
  public final void onResult(ShoutcastMetadata result){
      // The UI is built by the owner from the item and result.
      owner.showTrackInfo(item, result);
  }
}
