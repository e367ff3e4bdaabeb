package com.dalvitix.dev3.englishaudiobible;

final class Audio114196TrackDownloadListener
  implements TrackInfoLoader.ResultListener
{
  final Audio114196 audio;
  final AudioItem item;

  Audio114196TrackDownloadListener(Audio114196 paramAudio114196, AudioItem paramAudioItem)
  {
    this.audio = paramAudio114196;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(TrackMetadata2 paramTrackResult)
  {
    this.audio.showTrackInfo(this.item, paramTrackResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only status codes -3 and -1 store the string as lastBadHtml. All other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.audio.lastBadHtml = paramString;
  }
}
