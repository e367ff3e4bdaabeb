/*
 * Error fallback for Audio114196 that still opens dialog 2 for an AudioItem, with only its title
 * and description filled in. It does the same cleanup as the metadata callback, dismissing dialog
 * 3 and nulling pendingTask and pendingItem. It logs an analytics event labelled for the
 * AssetFileDescriptor error.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114196TrackInfoErrorTask
  implements Runnable
{
  final Audio114196 audio;
  final AudioItem item;

  Audio114196TrackInfoErrorTask(Audio114196 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Only the title and description survive here. Unlike the metadata callback, the view is
    // refreshed before the fields are set.
    this.audio.removeDialog(3);
    this.audio.pendingTask = null;
    this.audio.trackInfoScrollY = 0;
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.pendingItem = null;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
