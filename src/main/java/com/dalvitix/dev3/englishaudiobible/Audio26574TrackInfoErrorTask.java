/*
 * Runnable that stands in for the metadata callback of Audio26574 when metadata can't be read. The
 * activity ends up as after a null-metadata result: no pending task or item, scroll offset 0,
 * title and description from the captured item, and dialog 2 showing. Only the logged label
 * differs.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio26574TrackInfoErrorTask
  implements Runnable
{
  final Audio26574 audio;
  final AudioItem item;

  Audio26574TrackInfoErrorTask(Audio26574 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // These are the same steps as the metadata callback, but artist, album and year are always
    // blank here.
    this.audio.removeDialog(3);
    this.audio.pendingTask = null;
    this.audio.trackInfoScrollY = 0;
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.getTrackInfoItem = null;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
    // The distinct label lets this path be counted apart.
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
