/*
 * Listener given to TrackInfoLoader for one AudioItem of Audio114196. A result is forwarded with
 * that item to showTrackInfo, while an error never shows UI and only sometimes records its text.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114196TrackDownloadListener
  implements TrackInfoLoader.ResultListener
{
  final Audio114196 audio;
  final AudioItem item;

  Audio114196TrackDownloadListener(Audio114196 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastMetadata result)
  {
    this.audio.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Only status codes -3 and -1 store the string as lastBadHtml. All other codes are ignored.
    if ((errorCode == -3) || (errorCode == -1))
      this.audio.lastBadHtml = html;
  }
}
