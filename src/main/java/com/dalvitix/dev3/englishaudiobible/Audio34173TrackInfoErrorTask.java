/*
 * Runnable that shows the track info dialog for one AudioItem when its metadata cannot be read. It
 * uses only the item's title and description and leaves artist, album, year and Shoutcast blank.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34173TrackInfoErrorTask
  implements Runnable
{
  final Audio34173 activity;
  final AudioItem item;
  
  Audio34173TrackInfoErrorTask(Audio34173 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  /**
   * Fallback when the track cannot be opened: shows dialog 2 with only title and description, and
   * logs a separate analytics label.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoTitle = this.item.title;
    // These fields are blanked so values from a previously shown track do not appear in dialog 2.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
